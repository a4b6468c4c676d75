/*
 * Keeps one shared set of display settings for radar charts and applies them to chart views passed
 * in. Callers set the flags and offsets first, because commonInitRadarChart and setRadarData read
 * them only at call time. commonInitRadarChart styles the web, axes and legend. setRadarData then
 * turns a list of entry lists into coloured data sets, binds them and starts the animation. Being
 * a singleton, every setting stays in force for all later charts until it is set again;
 * noChartData is a separate helper that clears a pie chart.
 */
package com.ke.enterprise.utils

import android.content.Context
import android.graphics.Color
import android.os.Handler

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.charts.RadarChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.RadarData
import com.github.mikephil.charting.data.RadarDataSet
import com.github.mikephil.charting.data.RadarEntry
import com.github.mikephil.charting.formatter.ValueFormatter

import java.util.ArrayList

import ke.core.R
import ke.core.charts.RadarChartMarkerView
import ke.core.utils.BaseUtils

/**
 * All fields below are process-wide, so a setting changed for one screen also applies to charts
 * built afterwards anywhere else.
 */
object RadarChartUtils {
    /**
     * Read by setRadarData and passed to every data set it creates.
     */
    private var drawFilled: Boolean = false
    private var drawValues: Boolean = false
    /**
     * Read by commonInitRadarChart to turn the y-axis value labels on or off.
     */
    private var drawLabels: Boolean = false
    private var endDes: Int = 1
    private var dataUnit: String = ""

    private const val formSize: Float = 10f
    private const val xEntrySpace: Float = 10f
    private const val yEntrySpace: Float = 5f
    private const val textSize: Float = 10f

    private const val dragDecelerationFrictionCoef: Float = 0.95f
    private const val xOffset: Float = 10f
    private const val yOffset: Float = 5f
    /**
     * Applied in commonInitRadarChart as extra padding around the chart; all four start at zero.
     */
    private var extraLeftOffset: Float = 0f
    private var extraRightOffset: Float = 0f
    private var extraTopOffset: Float = 0f
    private var extraBottomOffset: Float = 0f

    fun setDrawFilled(flag: Boolean) {
        drawFilled = flag
    }

    fun setDrawValues(flag: Boolean) {
        drawValues = flag
    }

    fun setDrawLabels(flag: Boolean) {
        drawLabels = flag
    }

    fun setEndDes(des: Int) {
        endDes = des
    }

    fun setDataUnit(unit: String) {
        dataUnit = unit
    }

    /**
     * Takes left, right, top, bottom, but the chart's setExtraOffsets expects left, top, right,
     * bottom, so commonInitRadarChart reorders them.
     */
    fun setExtraOffeset(
        leftOffset: Float,
        rightOffset: Float,
        topOffset: Float,
        bottomOffset: Float
    ) {
        extraLeftOffset = leftOffset
        extraRightOffset = rightOffset
        extraTopOffset = topOffset
        extraBottomOffset = bottomOffset
    }

    /**
     * Call this after the setters and before setRadarData. When lendFlag is true the legend is
     * shown and placed by type through setLegendPos; when it is false the legend is hidden and
     * type is ignored.
     */
    fun commonInitRadarChart(context: Context, radarChart: RadarChart, lendFlag: Boolean, type: Int) {
        // 设置描述说明
        val description = radarChart.description
        description.isEnabled = false

        radarChart.dragDecelerationFrictionCoef = dragDecelerationFrictionCoef

        radarChart.webLineWidth = 1f // 线宽
        radarChart.webColor = Color.LTGRAY
        radarChart.webLineWidthInner = 1f
        radarChart.webColorInner = Color.LTGRAY
        radarChart.webAlpha = 100

        // Leaves the chart blank rather than showing placeholder text while it has no data.
        radarChart.setNoDataText("")
        radarChart.setNoDataTextColor(ContextCompat.getColor(context, R.color.noDataTextColor))

        val xAxis: XAxis = radarChart.xAxis
        xAxis.textSize = 9.0f
        xAxis.yOffset = 0f
        xAxis.xOffset = 0f
        xAxis.textColor = Color.BLACK

        val yAxis: YAxis = radarChart.yAxis
        // Five y-axis labels, not forced, starting from zero; the top entry label is kept so the
        // outer ring of the web gets a value.
        yAxis.setLabelCount(5, false)
        yAxis.textSize = 9f
        yAxis.axisMinimum = 0f
        yAxis.setDrawLabels(drawLabels)
        yAxis.textColor = Color.DKGRAY
        yAxis.setDrawTopYLabelEntry(true)

        if (lendFlag) {
            val legend = radarChart.legend
            setLegendPos(legend, type)
            legend.setDrawInside(false)
            legend.formSize = formSize
            legend.textSize = textSize
            legend.xEntrySpace = xEntrySpace
            legend.yEntrySpace = yEntrySpace
            legend.yOffset = yOffset
            legend.isWordWrapEnabled = true
        } else {
            val legend = radarChart.legend
            legend.isEnabled = false
        }

        // 不旋转
        radarChart.setExtraOffsets(extraLeftOffset, extraTopOffset, extraRightOffset, extraBottomOffset)
        radarChart.isRotationEnabled = false
        radarChart.isHighlightPerTapEnabled = true
    }

    /**
     * Maps type 0 to 11 onto a legend position; any other value changes nothing, so the legend
     * keeps its current alignment. Case 9 sets no orientation, so it keeps whatever orientation
     * the legend already had.
     */
    private fun setLegendPos(l: Legend, type: Int) {
        when (type) {
            0 -> {
                // 明确标注图例位置在图标左上角水平显示
                l.verticalAlignment = Legend.LegendVerticalAlignment.TOP
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
                l.orientation = Legend.LegendOrientation.HORIZONTAL
            }
            1 -> {
                // 明确标注图例位置在图标左上角垂直显示
                l.verticalAlignment = Legend.LegendVerticalAlignment.TOP
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
                l.orientation = Legend.LegendOrientation.VERTICAL
            }
            2 -> {
                // 明确标注图例位置在图标顶部居中水平显示
                l.verticalAlignment = Legend.LegendVerticalAlignment.TOP
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
                l.orientation = Legend.LegendOrientation.HORIZONTAL
            }
            3 -> {
                // 明确标注图例位置在图标右上角水平显示
                l.verticalAlignment = Legend.LegendVerticalAlignment.TOP
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
                l.orientation = Legend.LegendOrientation.HORIZONTAL
            }
            4 -> {
                // 明确标注图例位置在图标右上角垂直显示
                l.verticalAlignment = Legend.LegendVerticalAlignment.TOP
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
                l.orientation = Legend.LegendOrientation.VERTICAL
            }
            5 -> {
                // 明确标注图例位置在图标垂直居中水平居左显示
                l.verticalAlignment = Legend.LegendVerticalAlignment.CENTER
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
                l.orientation = Legend.LegendOrientation.VERTICAL
            }
            6 -> {
                // 明确标注图例位置在图标垂直居中水平居右显示
                l.verticalAlignment = Legend.LegendVerticalAlignment.CENTER
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
                l.orientation = Legend.LegendOrientation.VERTICAL
            }
            7 -> {
                // 明确标注图例位置在图标底部居左水平显示
                l.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
                l.orientation = Legend.LegendOrientation.HORIZONTAL
            }
            8 -> {
                // 明确标注图例位置在图标底部居左垂直显示
                l.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
                l.orientation = Legend.LegendOrientation.VERTICAL
            }
            9 -> {
                // 明确标注图例位置在图标底部居中显示
                l.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
            }
            10 -> {
                // 明确标注图例位置在图标底部居右水平显示
                l.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
                l.orientation = Legend.LegendOrientation.HORIZONTAL
            }
            11 -> {
                // 明确标注图例位置在图标底部居右垂直显示
                l.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
                l.orientation = Legend.LegendOrientation.VERTICAL
            }
            else -> {
            }
        }
    }

    fun setRadarData(
        context: Context,
        radarChart: RadarChart,
        radarList: ArrayList<ArrayList<RadarEntry>>,
        xString: Array<String>,
        labels: Array<String>,
        flag: Boolean
    ) {
        // 设置x轴的数据
        val xAxis: XAxis = radarChart.xAxis
        // Axis values are turned into indices wrapped by the label count, e.g. with five labels
        // the value 6 shows xString[1]. xString must not be empty, since the modulo by zero would
        // throw.
        xAxis.valueFormatter = object : ValueFormatter() {

            override fun getFormattedValue(value: Float): String {
                return xString[value.toInt() % xString.size]
            }
        }

        // When flag is true, a marker view built on the same labels is attached; when it is false,
        // any marker already on the chart is left as it is.
        if (flag) {
            // 标记显示
            val mv = RadarChartMarkerView(context, radarChart, true, "", xString)
            // Set the marker to the chart
            mv.chartView = radarChart
            radarChart.marker = mv
        }

        val sets = ArrayList<RadarDataSet>()

        // One data set per inner list. labels and BaseUtils.lineColors must each have at least as
        // many elements as radarList, because both are indexed directly here and the lookup fails
        // otherwise.
        for (i in radarList.indices) {
            val set: RadarDataSet = RadarDataSet(radarList[i], labels[i]).apply {
                color = BaseUtils.lineColors[i]
                fillColor = BaseUtils.lineColors[i]
                // Inside apply this resolves to the data set's own setDrawFilled, fed from this
                // object's drawFilled field.
                setDrawFilled(drawFilled)
                fillAlpha = 80
                lineWidth = 2f
                isDrawHighlightCircleEnabled = true
                highlightCircleFillColor = BaseUtils.lineColors[i]
                highlightCircleStrokeAlpha = 40
                highlightCircleInnerRadius = 3f
                highlightCircleOuterRadius = 1f
                setDrawHighlightIndicators(false)
            }
            sets.add(set)
        }

        // Value text colours follow the line colours set by set index. The size check only adds
        // colours that exist, so this loop never goes out of range.
        val colors = ArrayList<Int>()
        for (i in radarList.indices) {
            if ((BaseUtils.lineColors.size > i)) {
                colors.add(BaseUtils.lineColors[i])
            }
        }

        // create a data object with the data sets
        val data: RadarData = RadarData(sets).apply {
            setValueTextSize(8f)
            setDrawValues(drawValues)
            setValueTextColors(colors)
        }

        // set data
        radarChart.data = data

        // Redraws with the new data, then animates the values along y over 1500 ms.
        radarChart.invalidate()

        // 设置动态效果
        radarChart.animateY(1500)
    }

    /**
     * Clears the pie chart and shows the no-data text after a 100 ms delay. The no-argument
     * Handler posts to the calling thread's Looper, so this must be called from a thread that has
     * one; context must still be usable when the delayed block runs.
     */
    fun noChartData(context: Context, pieChart: PieChart) {
        Handler().postDelayed({
            pieChart.clear()
            pieChart.setNoDataText(context.getString(R.string.no_data))
            pieChart.invalidate()
        }, 100)
    }

}
