/*
 * Holds a parking bill's arrears flag, amount as text and order serial.
 */
package com.talvolio.entity

class ParkDetailsEntity {
    var parkArrearsFlag = 0 // 0:其他，1：停车账单欠费，2：无欠费
    var parkMoney = ""
    var orderSerial = ""
}
