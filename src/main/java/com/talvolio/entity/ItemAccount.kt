/*
 * Pair of a name and a money value; money is private, so only the name can be read from outside.
 */
package com.talvolio.entity

class ItemAccount(var name: String?, private var money: String?)
