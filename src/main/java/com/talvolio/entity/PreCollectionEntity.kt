package com.talvolio.entity

class PreCollectionEntity {
    var id = 0
    var operatorName = ""       //名称
    var operatorId = 0       //运营商ID
    var expiredFlag: Byte = 0      //0:其他 1：已过期 2：未过期
    var effectDate = ""       //有效日期至
    var summary = ""       //摘要
    /**
     * storeFlag and storeType are separate fields, so setting one leaves the other unchanged.
     */
    var storeFlag = 0      //0:其他 1:未收藏 2：已收藏
    var storeType: Int = 0 //1:已收藏
}
