package com.talvolio.entity

/**
 * 发票详情
 */
class InvoicingDetailsEntity {
    var serialnumber = ""//流水号
    var title = ""//	抬头名称
    var taxno = ""//	纳税人识别号
    var content = ""//	登记注册相关信息
    var bank = ""//	开户网点及帐户号
    var receiver = ""//	收件人
    var address = ""//	收件地址
    var mobile = ""//	联系电话
    var applyDate = ""//	申请时间
    var expressfac = ""//	快递公司
    var expressno = ""//	快递信息/号
    /**
     * The amount is a display string, unlike the Int chargeMoney in InvoicingItemEntity.
     */
    var voiceMoneyView: String = ""//开票金额
}
