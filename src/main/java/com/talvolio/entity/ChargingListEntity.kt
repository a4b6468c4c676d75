package com.talvolio.entity

class ChargingListEntity{
    var orgFlag = 0//1:机构用户 0:个人用户
    var bookType:Int = 0//1:定额 2：按电量 3：按时长
    var orderId:Int = 0
    var stationName = ""
    var pileCode = ""
    var prechargeMoney = ""//预充金额
    var serialnumber = ""//订单号
    var payDate = ""
    /**
     * Default 0 reads as charging in progress until the field is assigned.
     */
    var chargeState = 0//0 充电中 1： 等待 2：已完成 3：已取消
}
