package com.talvolio.entity

class PreferentialEntity {
    var id = 0
    var operatorName = ""       //名称
    var operatorId = 0       //运营商ID
    var expiredFlag: Byte = 0       //1:已过期 2：未过期
    var effectDate = ""       //有效日期至
    var summary = ""       //摘要
    /**
     * Uses 1 and 2 for stored state, while storeType uses 0 and 1.
     */
    var storeFlag = 0      //0:其他 1:未收藏 2：已收藏
    var storeType: Byte = 0 // 0:未收藏，1：已收藏
}
