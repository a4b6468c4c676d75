/*
 * Holds a map type as a numeric code with its display name.
 */
package com.talvolio.entity

/**
 * Desc地图类型
 */
class MapTypeEntity {
    var type = 0
    var name = ""
}
