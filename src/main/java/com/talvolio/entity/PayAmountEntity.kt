/*
 * Holds an amount to pay and the promotion's cap, both as Int.
 */
package com.talvolio.entity

class PayAmountEntity {
    var payAmount = 0
    var promotionMaxMoney = 0 // 活动最高可用金额
}
