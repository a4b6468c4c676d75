/*
 * Three-field holder: an integer id plus nickname and username strings.
 */
package com.talvolio.entity

class TeamManagerEntity {
    var member_sub_id: Int = 0
    var nickname: String = ""
    var username: String = ""
}
