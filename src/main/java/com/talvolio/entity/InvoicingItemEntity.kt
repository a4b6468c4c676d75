/*
 * Serializable row that holds one operator's invoice amount both as an integer and as a string.
 */
package com.talvolio.entity

import java.io.Serializable

/**
 * 开票金额列表Item
 */
class InvoicingItemEntity: Serializable{
    var chargeMoney:Int = 0//开票金额
    var operatorId:Int = 0
    var operatorName:String = ""//运营商名称
    var chargeMoneyStr:String = ""//开票金额
}
