package com.talvolio.entity

import java.io.Serializable

/**
 * 发票信息
 */
class InvoicingEntity: Serializable{
    /**
     * The class is Serializable, so every field added must also be serializable or serialization
     * fails.
     */
    var id = 0
    var memberId = 0//个人或者机构
    var type = 0//	1:个人发票 2:企业发票
    var createDate = ""
    var updateDate = ""
    var title = ""//	抬头名称:企业名称
    var taxno = ""//	纳税人识别号：企业代码
    var content = ""//	登记注册相关信息：暂定为空
    var bank = ""//	开户网点及帐户号：暂定为空
    var addrtel = ""
    var remark = ""//备注 暂定为空
    var receiver = ""//	收件人
    var address = ""//	收件地址
    var mobile = ""//	收件电话
    var postCode = ""//	邮编
}
