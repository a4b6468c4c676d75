package com.talvolio.entity

/**
 * Mutable holder of one list entry's figures, mostly strings defaulting to empty.
 */
class ChargedListEntity {
    /**
     * payMoney is a Double, as is deductServiceMoney below, so both default to 0.0 while the other
     * amounts stay text.
     */
    var payMoney: Double = 0.0
    var stationName: String = ""
    var chargeMoney: String = ""
    var discountMoney: String = ""
    var couponMoney: String = ""
    var chargeAmount: String = ""
    var serialnumber: String = ""
    var preChargeMoney: String = ""
    var chargeBeginDate: String = ""
    var chargeEndDate: String = ""
    var chargeDur: String = ""
    var serviceMoney: String = ""
    var bookAmount: String = ""
    var refundMoney: String = ""
    var electricMoney: String = ""
    var parkLastMoney: String = ""
    var parkNowMoney: String = ""
    var vin: String = ""
    var cardno:String = ""
    var deductServiceMoney: Double = 0.0
    var plateNumber: String = ""
}
