/*
 * Open response base with an error code, error text and a payload kept as one string.
 */
package com.talvolio.entity

/**
 * 响应数据结构
 */
open class HttpResponseEntity {
    var errorCode = 0
    var errorInfo = ""
    var data = ""
}
