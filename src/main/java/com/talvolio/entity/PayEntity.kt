/*
 * Holds a payment serial number together with a raw response string.
 */
package com.talvolio.entity

class PayEntity {
    var paySerialnumber = ""
    var response = ""
}
