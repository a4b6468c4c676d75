package ke.core.charts

import com.ke.enterprise.entity.chart.ChartYDataEntity

class MultiLineChartEntity {

    var xData: MutableList<String>? = null

    var yData: MutableList<ChartYDataEntity>? = null

    /**
     * Returns the x axis labels, filling them with the hours 0..23 when none are set.
     */
    @JvmName("getXData_2")
    fun getXData(): ArrayList<String> {
        // Lazily stores 24 hour labels, "0" through "23", on the property itself.
        if (null == xData) {
            this.xData = mutableListOf()
            for (i in 0.. 23) {
                xData!!.add(i.toString())
            }
        }
        // A list assigned from outside must be an ArrayList, or this cast throws.
        return this.xData as ArrayList<String>
    }

    /**
     * Returns the y axis series, creating a single empty series when none are set.
     */
    @JvmName("getYData_2")
    fun getYData(): ArrayList<ChartYDataEntity> {
        if (null == yData) {
            this.yData = mutableListOf()
            this.yData!!.add(ChartYDataEntity())
        }
        return this.yData as ArrayList<ChartYDataEntity>
    }
}
