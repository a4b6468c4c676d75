/*
 * Mutable holder for one charging pile's details; every field has a default, so a new instance can
 * be read before any value is set.
 */
package com.talvolio.entity

/**
 * 充电桩详情
 */
class ChargingPileDetailEntity{
    var pileId: Int = 0
    var operatorId: Int = 0
    var pileCode: String = ""
    var acDcType: String = ""
    /**
     * Stays null, not an empty list, until assigned, so readers must handle null.
     */
    var feeRates: List<String>? = null
    var freeGumNum: Int = 0
    var gumNum: Int = 0
    var voltageScope: String = ""
    var pileModel: Int = 1//充电桩型号，1 一体机 2：分体机
    var upMoney: Double = 1.0//上次充电金额（单位元）
    var stationName: String = ""
    var rate: String = ""//电费
    var serviceRate: String = ""
    var power: String = ""//功率
    var gunList: List<GunItemEntity>? = null
}
