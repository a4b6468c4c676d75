package com.talvolio.entity

class PaySucEntity {
    /**
     * Defaults to 0, which is none of the three listed outcomes.
     */
    var successFlag = 0 // 1：支付成功 2：支付失败 3:超过 50 分钟
}
