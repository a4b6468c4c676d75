package com.talvolio.entity

import java.io.Serializable

/**
 * Serializable holder whose operator id is a string, unlike the integer ids elsewhere.
 */
class CarOperatorEntity : Serializable {
    var operatorId: String = ""
    var name: String = ""
    var memberOperatorFlag: Int = 0
}
