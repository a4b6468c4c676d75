/*
 * Mutable charging pile record holding its guns; pileModel and upMoney default to 1, gunList to
 * null.
 */
package com.talvolio.entity

class PileDetailEntity {
    //----------------- 桩信息 ------------------------------------------------------
    var pileId = 0
    var pileModel = 1
    var upMoney = 1.0
    var pileCode = ""
    var operatorId = 0
    var serviceRate = ""
    var stationName = ""
    var acDcType = ""
    var voltageScope = ""
    var rate = ""
    var gunList: List<GunItemEntity>? = null
}
