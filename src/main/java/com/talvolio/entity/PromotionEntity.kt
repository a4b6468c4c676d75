/*
 * Plain mutable holder for coupon data, Serializable so instances can go through Java object
 * serialization; numbers default to zero, strings to empty.
 */
package com.talvolio.entity

import java.io.Serializable

class PromotionEntity : Serializable{
    var consumeMoney: Int = 0
    var operatorName: String = ""
    var consumeMoneyView: String = ""
    var effectDate: String = ""
    var expiredDate: String = ""
    var dateView: String = ""
    var couponId: Int = 0
    var useFlag: String = ""
    var expireFlag: String = ""
    var couponType: Int = 0
    var couponMoney: Int = 0
}
