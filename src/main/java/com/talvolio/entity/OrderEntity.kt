/*
 * Mutable record of a charging booking: the pile and station it uses, the booked amount, duration
 * or money chosen by bookType, and the charge state.
 */
package com.talvolio.entity

class OrderEntity {
    var orderId = 0
    var pileCode = ""
    var operatorId = 0
    var serviceRate = ""
    var stationName = ""
    var acDcType = ""
    var voltageScope = ""
    var rate = ""
    var gunId = 0
    var prechargeMoney = ""
    var bookStartTime = ""
    var bookEndTime = ""
    var bookDurtime = 0 // 预约时长,单位：分钟
    var bookAmount = 0  // 预约电量
    var bookMoney = 0.0  // 预约金额
    var bookType = 0 // 1：电量预约 2：时间预约
    var serialnumber = "" // 预约流水号
    var chargeState = 0
}
