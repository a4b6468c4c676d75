/*
 * Groups a pile code with its gun entries; the gun list starts as null.
 */
package com.talvolio.entity

class ItemHomeStationEntity {
    var pileGunArray:List<HomeStationGunEntity>? = null
    var pileCode = ""
}
