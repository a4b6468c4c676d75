package com.talvolio.entity

/**
 * Mutable holder of a single serial number string, empty by default.
 */
class BindStationStartEntity {
    var serialnumber: String = ""
}
