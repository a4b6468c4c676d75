package com.talvolio.entity

/**
 * Mutable holder of five string fields describing one record, empty by default.
 */
class ChargeRecordEntity {
    var serialnumber: String = ""
    var stationName: String = ""
    var chargeMoney: String = ""
    var chargeAmount: String = ""
    var tradeDate: String = ""
}
