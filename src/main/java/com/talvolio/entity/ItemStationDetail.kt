/*
 * Mutable summary of one pile; counts are held as strings, and onlineFlag defaults to 1.
 */
package com.talvolio.entity

class ItemStationDetail{
    var pileId = 0
    var pileCode = ""
    var gunNum = ""
    var acDcType = ""
    var voltageScope = ""
    var freeGunNum = ""
    var onlineFlag = 1//1-在线，0-离线
}
