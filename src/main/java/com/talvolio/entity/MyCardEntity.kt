/*
 * Mutable record of a member's card, its state, operator and creation date.
 */
package com.talvolio.entity

import java.util.Date

class MyCardEntity {
    var cardState = 0
    var create_date : Date? = null
    var member_id = 0
    var operator_id = 0
    var cardName = ""
    var cardno = ""
    var operatorName = ""
}
