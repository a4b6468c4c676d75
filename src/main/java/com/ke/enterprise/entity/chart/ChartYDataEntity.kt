package com.ke.enterprise.entity.chart

class ChartYDataEntity {
    var data: List<Double>? = null
    var name: String = ""

    var initData: ArrayList<Double>? = null

    /**
     * Results are cached in initData after the first call, so later changes to data are not picked
     * up. A null data gives 24 zeros.
     */
    fun getLineData(): ArrayList<Double> {
        if (null == data) {
            initData = ArrayList()
            for (i in 0..23) {
                initData!!.add(0.0)
            }
        } else {
            if (initData == null) {
                initData = ArrayList()
                for (i in 0 until data!!.size - 1) {
                    if (data!![i] != null) {
                        initData!!.add(data!![i])
                    }
                }
            }
        }
        return initData!!
    }
}
