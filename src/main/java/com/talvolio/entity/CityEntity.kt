package com.talvolio.entity

import java.io.Serializable

/**
 * 城市（city表的一行）。Serializable, because it is passed between screens as an extra
 * ("LocCity"); every field added here must be serializable too.
 */
class CityEntity : Serializable {
    var city_id: Int = 0
    var name: String = ""
    /**
     * 首字母，也是城市列表的分组标题
     */
    var letter: String = ""
    var latitude: Double = 0.0
    var longitude: Double = 0.0
}
