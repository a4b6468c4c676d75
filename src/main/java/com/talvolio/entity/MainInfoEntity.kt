/*
 * Two integer counts and a notice string, each defaulting to zero or empty.
 */
package com.talvolio.entity

class MainInfoEntity {
    var orderNum = 0
    var promotionNum = 0
    var notice = ""
}
