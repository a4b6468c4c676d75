package com.talvolio.entity

import java.io.Serializable

/**
 * 发票历史(发票中心)
 */
class InvoicingHistoryEntity: Serializable {
    var createYear: Int = 0//发票创建年份
    var id: Int = 0
    /**
     * Default 0 reads as unprocessed until the field is assigned.
     */
    var invoiceFlag:Int = 0 //是否开票 0：未处理 1：已处理
    var operatorName = ""//机构名称
    var createYmdHms = ""//	发票创建时间
    var amountMoney = ""//申请金额
}
