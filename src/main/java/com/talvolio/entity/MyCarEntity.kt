/*
 * Serializable vehicle record; vehicleId starts at -1 and operators stays null until set.
 */
package com.talvolio.entity

import java.io.Serializable
import java.util.ArrayList

class MyCarEntity : Serializable {
    var plateNumber = ""
    var vin = ""
    var limitQuota = 0
    var vehicleId = -1
    var operators: ArrayList<CarOperatorEntity>? = null
}
