package com.talvolio.entity

class GunItemEntity{
    var pileId: String = ""
    var gunId: String = ""
    /**
     * Nullable, so an unset type or state stays distinct from any real code.
     */
    var gunType: Byte? = null//(1:直流枪 2:交流枪)
    var gunState: Byte? = null//桩和枪的连接状态，0已拔枪 1已连接
    var gunStateView = ""//网络获取的文字描述：已拔枪/已插枪/充电中
}
