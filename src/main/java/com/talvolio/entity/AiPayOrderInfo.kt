/*
 * Plain mutable holder of payment order fields, defaulting to zero or empty.
 */
package com.talvolio.entity

class AiPayOrderInfo {
    var amount = 0
    var memberId = 0
    var operatorId = 0
    var prepayType = 0
    var paySerialnumber: String = ""
    var pileCode: String = ""
}
