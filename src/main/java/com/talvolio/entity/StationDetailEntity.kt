/*
 * Station detail holder whose charger counts and coordinates are kept as strings, unlike
 * SubstEntity's numeric ones; only pileList starts null.
 */
package com.talvolio.entity

class StationDetailEntity{
    var pileList:List<ItemStationDetail>? = null
    var substId: Int = 0
    var substName: String = ""
    var operatorName: String = ""
    var address: String = ""
    var distance: String = ""
    var dcNum: String = ""
    var acNum: String = ""
    var dcOnlineNum: String = ""
    var acOnlineNum: String = ""
    var latitude: String = ""
    var longitude: String = ""
    var imageUrl: String = ""
    var mobile: String = ""
}
