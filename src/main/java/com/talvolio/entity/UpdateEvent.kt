/*
 * Immutable pair of integers, type and flag; not a data class, so equality is by identity.
 */
package com.talvolio.entity

class UpdateEvent(val type: Int, val flag: Int)
