/*
 * Station summary with numeric coordinates and charger counts, all defaulting to zero, beside text
 * fields such as fees and distance.
 */
package com.talvolio.entity

class SubstEntity {
    var substId: Int = 0
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var substName: String = ""
    var operatorName: String = ""
    var address: String = ""
    var distance: String = ""
    var serviceFee: String = ""
    var minFee: String = ""
    var dcNum: Int = 0
    var acNum: Int = 0
    var dcOnlineNum: Int = 0
    var acOnlineNum: Int = 0
    var storeFlag: Int = 0
}
