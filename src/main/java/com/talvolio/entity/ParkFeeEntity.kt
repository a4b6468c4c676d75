/*
 * Parking fee rules, with the hourly fee and free hours held as numbers.
 */
package com.talvolio.entity

class ParkFeeEntity{
    var parkFeeFlag = 0 // 1：停车费未启用，2：停车费启用
    var parkFeeNote = ""
    var parkFeeEveryhour = 0.0
    var parkFreeHour = 0
}
