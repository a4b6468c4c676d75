package com.talvolio.entity

/**
 * Mutable holder of five string fields, each empty until set.
 */
class BindStationEndEntity {
    var chargeDl: String = ""
    var serialnumber: String = ""
    var chargeDur: String = ""
    var chargeBeginDate: String = ""
    var chargeEndDate: String = ""
}
