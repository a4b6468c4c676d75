/*
 * Mutable holder of one operator's balance figures, all kept as strings, which Java serialization
 * can write out.
 */
package com.talvolio.entity

import java.io.Serializable

class AccountEntity : Serializable {
    var operatorId: Int = 0
    var operatorName: String = ""
    var remainMoney: String = ""
    var giveRemain: String = ""
    var serviceRemain: String = ""
    var serviceGiveRemain: String = ""
    var chargeType: Int = 0
}
