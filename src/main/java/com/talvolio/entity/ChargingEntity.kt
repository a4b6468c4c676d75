package com.talvolio.entity

/**
 * Mutable holder of a live session's state and readings, mixing integer codes with string
 * measurements, all defaulting to zero or empty.
 */
class ChargingEntity {
    var chargeState: Int = 0
    var chargeOperState: Int = 0
    var orderId: Int = 0
    var serialnumber: String = ""
    var chargePercent: Int = 0
    var chargeDur: String = ""
    var chargeMoney: String = ""
    var voltage: String = ""
    var current: String = ""
    var chargeDl: String = ""
    var power: String = ""
    var remainMoney: String = ""
    var stationName: String = ""
    var pileCode: String = ""
    var gunId: Int = 0
    var doubleCharge: Int = 0
    var currentType: Int = 0
    var prechargeMoney: String = ""
    var chargeStateView: String = ""
    var operatorPhone: String = ""
    var bookType: Int = 0

    /**
     * This field is the only one here that may hold null, and the only one whose default is
     * neither zero nor empty.
     */
    var gunType: Byte? = 1

    /**
     * This is a second set of voltage, current and power readings, parallel to the ones above and
     * empty until set.
     */
    var voltageB: String = ""
    var currentB: String = ""
    var powerB: String = ""
    var plateNumber: String = ""
    var vin: String = ""
}
