/*
 * Immutable event carrying an integer type code and a string payload.
 */
package com.talvolio.entity

class MessageEvent(val type: Int, val data: String)
