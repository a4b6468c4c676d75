/*
 * Configures MPAndroidChart pie charts in two steps: commonInitPieChart sets appearance, legend
 * and offsets, then setPieData or setPieDataWithLine builds one data set, assigns it, clears
 * highlights and animates, while noChartData clears the chart to an empty-state message after a
 * delay. The options in this singleton's vars are shared by every chart it touches and persist
 * between calls, so setters such as setDrawHole or setExtraOffeset must run before
 * commonInitPieChart and stay in force for later charts until set again. setPieDataWithLine reads
 * the percent mode that commonInitPieChart applied, so initialization comes first.
 */
package com.ke.enterprise.utils

import android.content.Context
import android.graphics.Color
import android.os.Handler

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.utils.MPPointF

import ke.core.R
import ke.core.charts.PercentXAxisValueFormatter
import ke.core.manager.FontManager
import ke.core.utils.BaseUtils

/**
 * 饼图工具
 */
object PieChartUtils {
    /**
     * Legend styling constants, applied only when commonInitPieChart is called with lendFlag true.
     */
    private const val textSize = 13f
    private const val xEntrySpace = 10f
    private const val yEntrySpace = 5f
    private const val yOffset = 0f
    private const val formSize = 13f
    private const val xOffset = 10f

    // 空间
    private var extraRightOffset: Float = 0f
    private var extraBottomOffset = 0f
    private var extraLeftOffset: Float = 0f
    //拖拽阻尼系数
    private const val dragDecelerationFrictionCoef = 0.95f
    private var drawHole: Boolean = true
    private var usePercentValues: Boolean = true
    /**
     * endDes is passed to PercentXAxisValueFormatter only by setPieDataWithLine; dataUnit is its
     * suffix there only when the chart is not in percent mode.
     */
    private var endDes: Int = 1
    private var dataUnit: String = ""
    // 类似于高德环形效果
    private var curvedSlices: Boolean = false
    private var extraTopOffset: Float = 0f
    /**
     * Feeds setDrawEntryLabels; with the default false, no labels are drawn on the slices.
     */
    private var drawEntry: Boolean = false

    fun setDrawHole(flag: Boolean) {
        this.drawHole = flag
    }

    fun setCurvedSlices(flag: Boolean) {
        this.curvedSlices = flag
    }

    fun setDrawEntry(flag: Boolean) {
        this.drawEntry = flag
    }

    fun setUsePercentValues(flag: Boolean) {
        this.usePercentValues = flag
    }

    fun setEndDes(des: Int) {
        this.endDes = des
    }

    fun setDataUnit(unit: String) {
        this.dataUnit = unit
    }

    //外部内部空间
    fun setExtraOffeset(extraLeftOffset: Float, extraRightOffset: Float, extraTopOffset: Float, extraBottomOffset: Float) {
        // The offsets are only stored here; commonInitPieChart later passes them to the chart in
        // left, top, right, bottom order.
        this.extraLeftOffset = extraLeftOffset
        this.extraRightOffset = extraRightOffset
        this.extraTopOffset = extraTopOffset
        this.extraBottomOffset = extraBottomOffset

    }


    /**
     * lendFlag either shows the legend at the position picked by type (see setLegendPos) or hides
     * it; centerText is applied only when non-empty.
     */
    fun commonInitPieChart(context: Context, pieChart: PieChart, centerText: String, lendFlag: Boolean, type: Int) {
        // The percent mode set here is what setPieDataWithLine reads back from the chart to choose
        // between "%" and dataUnit.
        pieChart.setUsePercentValues(usePercentValues)
        pieChart.description.isEnabled = false
        pieChart.dragDecelerationFrictionCoef = dragDecelerationFrictionCoef

        pieChart.setTransparentCircleColor(Color.TRANSPARENT)
        pieChart.setHoleColor(Color.WHITE)
        pieChart.isDrawHoleEnabled = drawHole

        //设置中间透明区域
        pieChart.setTransparentCircleColor(Color.WHITE)
        pieChart.setTransparentCircleAlpha(110)
        // With the hole at 50% and the transparent circle at 55% of the radius, a translucent band
        // 5% wide shows around the hole.
        pieChart.holeRadius = 50f
        pieChart.transparentCircleRadius = 55f
        pieChart.setDrawSliceText(false)

        //无数据
        pieChart.setNoDataText("")
        // No-data text stays empty until noChartData sets the real message.
        pieChart.setNoDataTextColor(ContextCompat.getColor(context, R.color.noDataTextColor))

        //设置中间字体
        if (centerText.isNotEmpty()) {
            // An empty centerText skips this block, so any center text the chart already had is
            // kept.
            pieChart.centerText = centerText
            pieChart.setCenterTextColor(Color.BLACK)
        }

        //curve
        if (curvedSlices) {
            // Rounded slices always come with the hole on, even when drawHole is false.
            if (!pieChart.isDrawHoleEnabled) {// should be enabled
                pieChart.isDrawHoleEnabled = true
            }

            pieChart.setDrawRoundedSlices(true)
        } else {
            // Only the flat-slice path turns off drawing slices under the hole.
            pieChart.setDrawSlicesUnderHole(false)
        }

        //饼图内容显示
        pieChart.setDrawEntryLabels(drawEntry)

        // For example, lendFlag true with type 9 gives a bottom-centered legend that wraps entries
        // onto several lines.
        if (lendFlag) {
            // 设置图例
            val l = pieChart.legend
            setLegendPos(l, type)
            l.setDrawInside(false)
            l.formSize = formSize // 窗体大小
            l.textSize = textSize  // 字体大小
            l.xEntrySpace = xEntrySpace // 以像素为单位设置图表中条目之间的水平空间。
            l.yEntrySpace = yEntrySpace // 以像素为单位设置图表中条目之间的垂直空间。
            l.yOffset = yOffset // 设置legend与chart之间距离
            l.setWordWrapEnabled(true)
        } else {
            val l = pieChart.legend
            l.isEnabled = false
        }
        // 设置外部空间
        pieChart.setExtraOffsets(extraLeftOffset, extraTopOffset, extraRightOffset, extraBottomOffset)
        pieChart.setRotationEnabled(true) // 设置旋转
        pieChart.setHighlightPerTapEnabled(true) // 设置每次单击突出显示
        pieChart.setEntryLabelColor(Color.WHITE) // 标签颜色
        pieChart.setEntryLabelTextSize(12f) // 标签字体大小
    }

    //设置图例位置
    private fun setLegendPos(l: Legend, type: Int) {
        // Types 0 to 11 map to top, center and bottom placements; any other value leaves the
        // legend's current alignment and orientation untouched.
        when (type) {
            0 -> {//上左水平
                l.verticalAlignment = Legend.LegendVerticalAlignment.TOP
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
                l.orientation = Legend.LegendOrientation.HORIZONTAL
            }
            1 -> {//上左垂直
                l.verticalAlignment = Legend.LegendVerticalAlignment.TOP
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
                l.orientation = Legend.LegendOrientation.VERTICAL
            }
            2 -> {//上中水平
                l.verticalAlignment = Legend.LegendVerticalAlignment.TOP
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
                l.orientation = Legend.LegendOrientation.HORIZONTAL
            }
            3 -> {//上右水平
                l.verticalAlignment = Legend.LegendVerticalAlignment.TOP
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
                l.orientation = Legend.LegendOrientation.HORIZONTAL
            }
            4 -> {//上右垂直
                l.verticalAlignment = Legend.LegendVerticalAlignment.TOP
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
                l.orientation = Legend.LegendOrientation.VERTICAL
            }
            5 -> {//左
                l.verticalAlignment = Legend.LegendVerticalAlignment.CENTER
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
                l.orientation = Legend.LegendOrientation.VERTICAL
            }
            6 -> {//右
                l.verticalAlignment = Legend.LegendVerticalAlignment.CENTER
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
                l.orientation = Legend.LegendOrientation.VERTICAL
            }
            7 -> {//下左水平
                l.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
                l.orientation = Legend.LegendOrientation.HORIZONTAL
            }
            8 -> {//下左垂直
                l.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
                l.orientation = Legend.LegendOrientation.VERTICAL
            }
            9 -> {//下中水平
                // Unlike the other cases, this one sets no orientation, so the legend keeps
                // whatever orientation it already had.
                l.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
            }
            10 -> {//下右水平
                l.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
                l.orientation = Legend.LegendOrientation.HORIZONTAL
            }
            11 -> {//下右垂直
                l.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
                l.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
                l.orientation = Legend.LegendOrientation.VERTICAL
            }
        }
    }

    /**
     * flag decides whether slice values are drawn at all; colors cycle through
     * BaseUtils.lineColors in entry order.
     */
    fun setPieData(context: Context, pieChart: PieChart, pieEntries: ArrayList<PieEntry>, flag: Boolean) {
        val dataSet = PieDataSet(pieEntries, "")
        dataSet.setDrawIcons(false)
        dataSet.sliceSpace = 1f
        dataSet.iconsOffset = MPPointF(0f, 40f)
        dataSet.selectionShift = 5f
        dataSet.setColors(*BaseUtils.lineColors)
        val data = PieData(dataSet)
        // Values here always use PercentFormatter, not the endDes and dataUnit settings used by
        // setPieDataWithLine.
        data.setDrawValues(flag)
        //设置百分比符号
        data.setValueFormatter(PercentFormatter())
        data.setValueTextSize(12f)
        data.setValueTextColor(ContextCompat.getColor(context, R.color.white))
        data.setValueTypeface(FontManager.getInstance().getENTypeface())
        pieChart.data = data

        // 取消之前标记
        pieChart.highlightValues(null)
        // Highlights are cleared before redrawing so a slice selected in the old data is not
        // carried over, then the chart animates in over 1500 ms.
        pieChart.invalidate()
        // 动画
        pieChart.animateY(1500)

    }

    /**
     * @param xFlag 显示的百分比是否在内部
     */
    fun setPieDataWithLine(context: Context, pieChart: PieChart, pieEntries: ArrayList<PieEntry>, flag: Boolean, xFlag: Boolean) {
        val dataSet = PieDataSet(pieEntries, "")
        dataSet.setDrawIcons(false)
        dataSet.sliceSpace = 1f
        dataSet.iconsOffset = MPPointF(0f, 40f)
        dataSet.selectionShift = 5f
        dataSet.setColors(*BaseUtils.lineColors)
        //显示线
        dataSet.valueLinePart1OffsetPercentage = 95f//线开始的位置
        dataSet.valueLinePart1Length = 0.5f//线长度百分比
        dataSet.valueLinePart2Length = 0.4f//线第二部分
        // Only one of the x or y positions is moved outside the slice; the other keeps the data
        // set's default position.
        if (xFlag) {
            dataSet.xValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
        } else {
            dataSet.yValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
        }
        val data = PieData(dataSet)
        data.setDrawValues(flag)
        // For example, with percent mode on, a value is formatted with "%"; with it off, the
        // suffix is dataUnit.
        if (pieChart.isUsePercentValuesEnabled) {// 转化为百分比显示
            data.setValueFormatter(PercentXAxisValueFormatter(endDes, "%"))
        } else {
            data.setValueFormatter(PercentXAxisValueFormatter(endDes, dataUnit))
        }

        data.setValueTextSize(12f)
        // The text colors swap with xFlag: the label moved outside with a line gets the primary
        // text color, and the one drawn on the slice gets white.
        if (xFlag) {
            data.setValueTextColor(ContextCompat.getColor(context, R.color.white))
            pieChart.setEntryLabelColor(ContextCompat.getColor(context, R.color.textColorPrimary))
        } else {
            data.setValueTextColor(ContextCompat.getColor(context, R.color.textColorPrimary))
            pieChart.setEntryLabelColor(ContextCompat.getColor(context, R.color.white))
        }

        data.setValueTypeface(FontManager.getInstance().getENTypeface())

        pieChart.data = data

        // 取消之前标记
        pieChart.highlightValues(null)
        // As in setPieData, the previous highlight is cleared before redrawing and animating.
        pieChart.invalidate()
        // 动画
        pieChart.animateY(1500)

    }

    /**
     *无数据时
     */
    fun noChartData(context: Context, pieChart: PieChart) {
        // Handler() binds to the calling thread's Looper, so this must be called on a thread that
        // has one. Because the clear runs 100 ms later, data set on the chart within that window
        // is wiped.
        Handler().postDelayed({
            pieChart.clear()
            pieChart.setNoDataText(context.getString(R.string.no_data))
            pieChart.invalidate()
        }, 100)
    }
}
