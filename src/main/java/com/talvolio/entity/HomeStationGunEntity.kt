/*
 * Mutable record that pairs one gun's id and status with its pile's id, status and code.
 */
package com.talvolio.entity

class HomeStationGunEntity {
    var gunId: Int = 0
    var gunStatus:Byte = 0
    var pileId: Int = 0
    var pileStatus: Int = 0//: 0代表离线, 1代表在线
    var pileCode: String = ""
    var pileGunName:String = ""
}
