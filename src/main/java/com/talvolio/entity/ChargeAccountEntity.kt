package com.talvolio.entity

import java.io.Serializable

/**
 * Serializable mutable holder of an operator account, with every field defaulting to zero or an
 * empty string.
 */
class ChargeAccountEntity : Serializable {
    var operatorId: Int = 0
    var operatorName: String = ""
    var chargeType: Int = 0
    /**
     * remainMoney, remainGive and serviceRemain each have a String twin ending in Str, and nothing
     * here keeps a pair in step.
     */
    var remainMoney: Int = 0
    var remainMoneyStr: String = ""
    var remainGive: Int = 0
    var remainGiveStr: String = ""
    var serviceRemain: Int = 0
    var serviceRemainStr: String = ""
    var serviceGivenRemain: String = ""
    var serviceGiveRemainStr: String = ""
    var clientType: Int = 0
    var couponNum: Int = 0
    var apppayType: Int = 0
    var keagentFlag: Int = 0
}
