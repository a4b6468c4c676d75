package com.talvolio.entity

class OrderFlagEntity {
    /**
     * Defaults to 0, the "other" value, so an unset flag reads as neither yes nor no.
     */
    var bookFlag = 0   // 0：其他 1：是 2:否
    var operatorId = 0
}
