/*
 * Holds the x labels and y series for a multi-series bar chart; the _2 getters fill empty data
 * with 24 labels, "0" to "23", and one empty series so a chart can initialize.
 */
package com.ke.enterprise.entity.chart

/**
 * 多维度图表数据
 */
class MulBarChartEntity {
    var xData: MutableList<String>? = null
    var yData: MutableList<ChartYDataEntity>? = null

    /**
     * 用于图表初始化
     */
    fun getXData_2(): ArrayList<String> {
        if (null == xData) {
            xData = ArrayList()
            for (i in 0..23) {
                xData!!.add(i.toString())
            }
        }
        return xData as ArrayList<String>
    }

    /**
     * 用于图表初始化
     */
    fun getYData_2(): ArrayList<ChartYDataEntity> {
        if (null == yData) {
            yData = ArrayList()
            yData!!.add(ChartYDataEntity())
        }
        return yData!! as ArrayList<ChartYDataEntity>
    }
}
