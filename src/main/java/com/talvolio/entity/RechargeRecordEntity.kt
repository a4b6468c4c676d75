/*
 * Mutable payment record; every field, amount and date included, is a string.
 */
package com.talvolio.entity

class RechargeRecordEntity{
    var operatorName:String = ""
    var serialnumber: String = ""
    var payDate: String = ""
    var payType: String = ""
    var payMoney: String = ""
    var feeType: String = ""
}
