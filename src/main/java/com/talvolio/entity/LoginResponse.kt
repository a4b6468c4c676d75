/*
 * Holds a token id string and an integer member id, which default to empty and zero.
 */
package com.talvolio.entity

class LoginResponse{
    var tokenId = ""
    var memberId:Int = 0
}
