/*
 * Configures MPAndroidChart CombinedChart views that pair bars with a stepped, filled line marking
 * highlighted x ranges, and derives the bar and axis data from a MulBarChartEntity. A caller first
 * sets the legend form and label rotation, then runs commonInitCombinedChart. After that it runs
 * either setCombinedData, which draws one bar per x and stacks them when several series exist, or
 * setMultiCombinedData, which draws grouped bars side by side. Each data path parses the entity
 * into the object's shared fields (values or valuesList, labels, min, max) and reads them straight
 * back to size the axes and build the bar data, so one call's parse and build steps must not
 * interleave with another's. The limit-line and no-data helpers act on a chart without touching
 * that state.
 */
package com.ke.enterprise.utils

import android.content.Context
import android.graphics.Color
import android.os.Handler
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import com.ke.enterprise.entity.chart.ChartYDataEntity
import com.ke.enterprise.entity.chart.MulBarChartEntity
import ke.core.R
import ke.core.charts.ChartAxisUtil
import ke.core.charts.CombinedChartMarkerView
import ke.core.charts.XAxisValueFormatter
import ke.core.utils.BaseUtils

/**
 * A singleton, so its fields are shared by every chart it configures, and the last parse wins.
 */
object CombinedChartUtils {
    /**
     * Read only in commonInitCombinedChart, so setBarChartRotationAngle must run before that call
     * to take effect.
     */
    private var rotationAngle = 0f
    private val textSize = 8f
    private val gridLineWidth = 0.5f
    private val axisLineWidth = 1f
    /**
     * Legend shape applied in commonInitCombinedChart, and only when the legend is enabled.
     */
    private var lendForm: Legend.LegendForm = Legend.LegendForm.LINE
    /**
     * Smallest and largest bar value or stack total found by the last parse. Both start at 0, so
     * the range always includes zero; for example, values 5 and 12 give min 0 and max 12.
     */
    private var min = 0.0
    private var max = 0.0
    /**
     * Bar entries built by praseBar and consumed by getBarData.
     */
    private var values = ArrayList<BarEntry>()
    /**
     * One entry list per series, built by praseMultiBar and consumed by getMultiBarData.
     */
    private var valuesList = ArrayList<java.util.ArrayList<BarEntry>>()
    /**
     * Series names used for labelling; praseBar resizes this only when there are several series
     * and otherwise writes slot 0 of whatever array is present.
     */
    private var labels = arrayOfNulls<String>(1)


    /**
     * 图例形状
     */
    fun setBarChartLendType(form: Legend.LegendForm) {
        lendForm = form
    }

    /*
    旋转角度
     */
    fun setBarChartRotationAngle(angle: Float) {
        rotationAngle = angle
    }

    /**
     * Y轴标志线
     *
     * @param combinedChart
     * @param limitData
     */
    fun addYLimitLines(context: Context, combinedChart: CombinedChart, limitData: FloatArray) {
        // Existing left-axis limit lines are cleared first, so an empty array removes them all and
        // repeated calls don't pile up lines; each value becomes one dashed line at that y.
        val leftAxis = combinedChart.axisLeft
        leftAxis.removeAllLimitLines()
        for (item in limitData) {
            val llBelow = LimitLine(item)
            llBelow.lineColor = ContextCompat.getColor(context, R.color.limitLineColor)
            llBelow.lineWidth = 1f
            llBelow.enableDashedLine(10f, 10f, 0f)
            leftAxis.addLimitLine(llBelow)
        }
        combinedChart.invalidate()
    }

    /**
     *x 轴标注线
     *
     * @param combinedChart
     * @param limitData
     */
    fun addXLimitLines(context: Context, combinedChart: CombinedChart, limitData: FloatArray) {
        // Same as addYLimitLines but on the x axis, so the values are x positions such as bar
        // indices.
        val xAxis = combinedChart.xAxis
                xAxis.removeAllLimitLines()
        for (item in limitData) {
            val llBelow = LimitLine(item)
            llBelow.lineColor = ContextCompat.getColor(context, R.color.limitLineColor)
            llBelow.lineWidth = 1f
            llBelow.enableDashedLine(10f, 10f, 0f)
            xAxis.addLimitLine(llBelow)
        }
        combinedChart.invalidate()
    }

    /**
     * Applies the shared look: no description, no drag or zoom, right axis off, and a left axis
     * fixed at 0 to 100 until a data call replaces the bounds. lendFlag shows the legend using
     * lendForm or hides it.
     */
    fun commonInitCombinedChart(context: Context, combinedChart: CombinedChart,
                                lendFlag: Boolean) {
        val description = combinedChart.description
        description.isEnabled = false
        combinedChart.setBackgroundColor(Color.WHITE)
        combinedChart.setDrawBarShadow(false)
        combinedChart.isHighlightFullBarEnabled = false
        combinedChart.isTouchEnabled = true
        combinedChart.isDragEnabled = false
        combinedChart.setDrawValueAboveBar(true)
        combinedChart.setMaxVisibleValueCount(60)
        //不允许缩放
        combinedChart.isScaleEnabled = false
        //拖拽缩放
        combinedChart.setPinchZoom(false)
        combinedChart.setDrawGridBackground(false)
        combinedChart.setMaxVisibleValueCount(60)
        combinedChart.setNoDataText("")
        combinedChart.setNoDataTextColor(ContextCompat.getColor(context, R.color.noDataTextColor))
        val rightAxis = combinedChart.axisRight
        rightAxis.isEnabled = false
        combinedChart.extraBottomOffset = 5f
        // BAR comes before LINE in the draw order, so the filled band from getLineData is painted
        // on top of the bars.
        val order = arrayOf(
                CombinedChart.DrawOrder.BAR,
                CombinedChart.DrawOrder.BUBBLE,
                CombinedChart.DrawOrder.CANDLE,
                CombinedChart.DrawOrder.LINE,
                CombinedChart.DrawOrder.SCATTER
                )
        combinedChart.drawOrder = order

        val xAxis = combinedChart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawGridLines(false)
        //最小间隔的省略
        xAxis.granularity = 1f
        xAxis.textColor = ContextCompat.getColor(context, R.color.textColorPrimary)
        // Uses the value last given to setBarChartRotationAngle, 0 by default.
        xAxis.labelRotationAngle = rotationAngle
        xAxis.textSize = textSize
        xAxis.axisLineWidth = axisLineWidth
        xAxis.axisLineColor = ContextCompat.getColor(context, R.color.gridLineColor)
        xAxis.gridLineWidth = gridLineWidth
        xAxis.gridColor = ContextCompat.getColor(context, R.color.gridLineColor)

        val leftAxis = combinedChart.axisLeft
        val right = combinedChart.axisRight
        right.isEnabled = false
        leftAxis.setLabelCount(6, false)
        leftAxis.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
        leftAxis.spaceTop = 15f
        leftAxis.textSize = 8f
        leftAxis.textColor = ContextCompat.getColor(context, R.color.textColorPrimary)
        leftAxis.axisLineColor = ContextCompat.getColor(context, R.color.lineColor)
        leftAxis.setDrawAxisLine(false)
        leftAxis.setDrawGridLines(true)
        leftAxis.enableGridDashedLine(10f, 10f, 0f)
        leftAxis.gridLineWidth = gridLineWidth
        leftAxis.gridColor = ContextCompat.getColor(context, R.color.gridLineColor)
        // These bounds are placeholders; setCombinedData and setMultiCombinedData overwrite both
        // from the data.
        leftAxis.axisMinimum = 0f
        leftAxis.axisMaximum = 100f
        if (lendFlag) {
            val legend = combinedChart.legend
            // 设置图例标签
            legend.xEntrySpace = 10f
            legend.yEntrySpace = 5f
            legend.isEnabled = true
            legend.isWordWrapEnabled = true
            legend.form = lendForm
            legend.formSize = 15f
            legend.textSize = 8f
            legend.textColor = ContextCompat.getColor(context, R.color.textColorPrimary)
            legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
            legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
        } else {
            val legend = combinedChart.legend
            legend.isEnabled = false
        }
        combinedChart.invalidate()
    }


    /**
     * @desc :  x轴有限制条件，x轴显示位置不连续，但是y轴必须是连续的
     * @param :barEntity 柱形实体类
     * @param :unit 单位
     */
    fun setCombinedData(context: Context, combinedChart: CombinedChart, xStartList: ArrayList<Int>,
                        xEndList: ArrayList<Int>, barEntity: MulBarChartEntity,
                        unit: String, flag: Boolean) {
        // praseBar fills the shared values, labels, min and max that the rest of this method
        // reads, so it has to run before the axis and data steps.
        val xAxis = combinedChart.xAxis
        //得到x轴可以显示描述信息
        val strings = Array(barEntity.xData!!.size) { unit }
        for (i in barEntity.xData!!.indices) {
            strings[i] = barEntity.xData!![i].toString() + unit
        }
        val valueFormatter = XAxisValueFormatter(strings)
        xAxis.valueFormatter = valueFormatter
        praseBar(barEntity)
        //首先判断条形图中最大的参数个数
        if (barEntity.xData!!.size > 20) {
            xAxis.setLabelCount(barEntity.xData!!.size / 2)
        } else {
            xAxis.setLabelCount(barEntity.xData!!.size)
        }
        //设置标示的位置
        if (min < 0.0) {
            xAxis.position = XAxis.XAxisPosition.TOP
        } else {
            xAxis.position = XAxis.XAxisPosition.BOTTOM
        }
        //柱形图左空余位置
        xAxis.axisMinimum = -0.5f
        xAxis.axisMaximum = barEntity.xData!!.size - 0.5f
        //最大值不大于0且最小值不为0时，最大值按200计算
        val doubles = ChartAxisUtil.gfGetMaxMin(if (max <= 0 && min != 0.0) 200.0 else max, min, false)
        val leftAxis = combinedChart.axisLeft
        leftAxis.axisMinimum = doubles[1].toFloat()
        // This is axisLeft again, so the top bound also lands on the left axis.
        val rightAxis = combinedChart.axisLeft
        rightAxis.axisMaximum = doubles[0].toFloat()
        //y轴数的设置
        val doubles1 = (doubles[0] - doubles[1]) / doubles[2]
        val labelCount = combinedChart.axisLeft
        labelCount.setLabelCount(doubles1.toInt() + 1, true)
        val mv = CombinedChartMarkerView(context, combinedChart, flag, unit, strings)
        mv.chartView = combinedChart // For bounds control
        combinedChart.marker = mv // Set the marker to the chart
        val cd = CombinedData()
        // The band line is given the axis top as its height, so highlighted ranges fill the whole
        // plot height.
        cd.setData(getLineData(context, xStartList, xEndList, barEntity.xData!!.size, doubles[0].toFloat()))
        // Builds stacked or single bars from the values praseBar produced; the series count
        // decides how they are labelled.
        cd.setData(getBarData(labels, barEntity.yData!!.size))
        combinedChart.data = cd
        combinedChart.animateXY(1500, 1500)
    }

    /**
     * 解析mul
     *
     * @param barEntity
     */
    fun praseBar(barEntity: MulBarChartEntity) {
        // The shared min, max and values are reset first so a previous entity's numbers don't
        // carry over.
        min = 0.0
        max = 0.0
        values = ArrayList()
        // With several series, there is one stacked BarEntry per x index, and min and max track
        // stack totals rather than single values.
        if (barEntity.yData!!.size > 1) {
            labels = arrayOfNulls(barEntity.yData!!.size)
            for (i in barEntity.xData!!.indices) {
                var sum = 0.0
                val vals = FloatArray(barEntity.yData!!.size)
                for (j in barEntity.yData!!.indices) {
                    val yData = barEntity.yData!![j].data!!
                    labels[j] = barEntity.yData!![j].name
                    // A series shorter than xData contributes 0 at each missing index.
                    vals[j] = (if (i < yData.size) yData[i] else 0).toFloat()
                    // Take series [3, 5] and [-1]: index 0 gives vals [3, -1] with sum 2, and
                    // index 1 gives vals [5, 0] with sum 5.
                    sum += vals[j].toDouble()
                }
                if (sum > max) {
                    max = sum
                }
                if (sum < min) {
                    min = sum
                }
                values.add(BarEntry(i.toFloat(), vals))
            }
        } else {
            // With one series, the values come from yData_2[0] while the label comes from
            // yData[0]. Missing or null points become 0 and are left out of min and max.
            labels[0] = barEntity.yData!![0].name
            for (i in barEntity.xData!!.indices) {
                if (i >= (barEntity.yData_2[0] as ChartYDataEntity).data!!.size) {
                    values.add(BarEntry(i.toFloat(), 0f))
                } else {
                    if ((barEntity.yData_2[0] as ChartYDataEntity).data!![i] == null) {
                        values.add(BarEntry(i.toFloat(), 0f))
                    } else {
                        // Any Number is accepted and widened to Double before min and max are
                        // updated.
                        val yAxiyAcixValue = ((barEntity.yData_2[0] as ChartYDataEntity).data!![i] as Number).toDouble()
                        values.add(BarEntry(i.toFloat(), yAxiyAcixValue.toFloat()))
                        if (yAxiyAcixValue > max) {
                            max = yAxiyAcixValue
                        }
                        if (yAxiyAcixValue < min) {
                            min = yAxiyAcixValue
                        }
                    }
                }
            }
        }
    }


    /**
     * Builds the highlight band. For each pair, xStartList[i] - 1 and xEndList[i] - 2 are the
     * first and last indices set to ymax, and every other index gets 0. Entries run consecutively
     * from 0, with each pair continuing where the previous one stopped.
     */
    private fun getLineData(context: Context, xStartList: ArrayList<Int>,
                            xEndList: ArrayList<Int>, size: Int, ymax: Float): LineData {
        val d = LineData()
        val yVals = ArrayList<Entry>()
        run {
            var i = 0
            var index = 0
            while (i < xStartList.size) {
                val startIndex = xStartList[i] - 1
                val endCount = xEndList[i] - 2
                //处理最后一个点，避免多个控
                val endIndex = if (i == xStartList.size - 1 && endCount < size) {
                    size
                } else {
                    endCount + 1
                }
                // With size 6, starts [1, 4] and ends [3, 6], the first pair sets indices 0 and 1
                // to ymax. The second adds index 2 as 0, indices 3 and 4 as ymax, and index 5 as
                // 0.
                while (index < endIndex) {
                    if (startIndex > index || endCount < index) {
                        yVals.add(Entry(index.toFloat(), 0f))
                    } else {
                        yVals.add(Entry(index.toFloat(), ymax))
                    }
                    index++
                }
                i++
                index = endIndex
            }
        }
        val set1 = LineDataSet(yVals, "")
        // Stepped mode with fill draws a flat translucent block at ymax across highlighted indices
        // and drops to 0 elsewhere.
        set1.mode = LineDataSet.Mode.STEPPED
        set1.cubicIntensity = 0.2f
        set1.setDrawCircles(false)
        set1.setDrawFilled(true)
        set1.lineWidth = 1f
        // A transparent highlight colour keeps the tap highlight on this line invisible.
        set1.highLightColor = ContextCompat.getColor(context, R.color.transparent)
        set1.highlightLineWidth = 1f
        set1.color = ContextCompat.getColor(context, R.color.limitLineColor)
        set1.fillColor = ContextCompat.getColor(context, R.color.limitLineColor)
        set1.fillAlpha = 45
        set1.setDrawValues(false)
        set1.setDrawHorizontalHighlightIndicator(false)
        set1.setDrawVerticalHighlightIndicator(true)
        d.addDataSet(set1)
        return d
    }

    /**
     * With several series, the set itself has an empty label and the names go in as stack labels;
     * with one series, labels[0] names the set.
     */
    private fun getBarData(labels: Array<String?>, size: Int): BarData? {
        val set1: BarDataSet
        set1 = if (size > 1) {
            BarDataSet(values, "")
        } else {
            BarDataSet(values, labels[0])
        }
        set1.setDrawIcons(false)
        // One colour per series is taken from BaseUtils.lineColors, and indices past the end of
        // that list stay 0.
        val lineColor = IntArray(size)
        for (i in 0 until size) {
            if (i < BaseUtils.lineColors.size) {
                lineColor[i] = BaseUtils.lineColors[i]
            }
        }
        set1.colors = ColorTemplate.createColors(lineColor)
        if (labels.size > 0) {
            set1.stackLabels = labels
        }
        val dataSets: MutableList<IBarDataSet> = ArrayList()
        dataSets.add(set1)
        val data = BarData(dataSets)
        data.setDrawValues(false)
        data.setValueTextColor(Color.BLACK)
        data.setValueTextSize(8f)
        //根据柱子数量设置柱宽
        when (values.size) {
            in 1..3 -> {
                data.barWidth = 0.1f
            }
            in 4..12 -> {
                data.barWidth = 0.6f
            }
            else -> {
                data.barWidth = 0.9f
            }
        }
        return data
    }

    /************************************************多柱对比图******************************************************/
    /**
     * @desc :  x轴有限制条件，x轴显示位置不连续，但是y轴必须是连续的
     * @param :barEntity 柱形实体类
     * @param :unit 单位
     */
    fun setMultiCombinedData(context: Context, combinedChart: CombinedChart,
                             xStartList: ArrayList<Int>, xEndList: ArrayList<Int>,
                             barEntity: MulBarChartEntity, unit: String, flag: Boolean) {
        // Grid lines and centred labels suit grouped bars, where x index k owns the slot from k to
        // k+1 and its label sits in the middle of it.
        val xAxis = combinedChart.xAxis
        xAxis.setDrawGridLines(true)
        xAxis.isCenterAxisLabels = true
        //得到x轴可以显示描述信息
        val strings = Array(barEntity.xData!!.size) { unit }
        for (i in barEntity.xData!!.indices) {
            strings[i] = barEntity.xData!![i].toString() + unit
        }
        val valueFormatter = XAxisValueFormatter(strings)
        xAxis.valueFormatter = valueFormatter
        // Fills valuesList, min and max before they are read below.
        praseMultiBar(barEntity)
        //首先判断条形图中最大的参数个数
        if (barEntity.xData!!.size > 20) {
            xAxis.setLabelCount(barEntity.xData!!.size / 2)
        } else {
            xAxis.setLabelCount(barEntity.xData!!.size)
        }
        //设置标示的位置
        if (min < 0.0) {
            xAxis.position = XAxis.XAxisPosition.TOP
        } else {
            xAxis.position = XAxis.XAxisPosition.BOTTOM
        }
        //柱形图左空余位置
        xAxis.axisMinimum = 0f
        xAxis.axisMaximum = barEntity.xData!!.size.toFloat()
        //最大值不大于0且最小值不为0时，最大值按200计算
        val doubles = ChartAxisUtil.gfGetMaxMin(if (max <= 0 && min != 0.0) 200.0 else max, min, false)
        val leftAxis = combinedChart.axisLeft
        leftAxis.axisMinimum = doubles[1].toFloat()
        val rightAxis = combinedChart.axisLeft
        rightAxis.axisMaximum = doubles[0].toFloat()
        //y轴数的设置
        val doubles1 = (doubles[0] - doubles[1]) / doubles[2]
        val labelCount = combinedChart.axisLeft
        labelCount.setLabelCount(doubles1.toInt() + 1, true)
        val mv = CombinedChartMarkerView(context, combinedChart, flag, unit, strings)
        mv.chartView = combinedChart // For bounds control
        combinedChart.marker = mv // Set the marker to the chart
        val cd = CombinedData()
        // The band gets one more index than the x count, so an entry exists at x equal to the
        // count, the right edge of the last slot.
        cd.setData(getMultiLineData(context, xStartList, xEndList, barEntity.xData!!.size + 1, doubles[0].toFloat()))
        cd.setData(getMultiBarData(barEntity))
        combinedChart.data = cd
        combinedChart.animateXY(1500, 1500)
    }

    /**
     * 解析多柱
     *
     * @param barEntity
     */
    private fun praseMultiBar(barEntity: MulBarChartEntity) {
        // Unlike praseBar, each series becomes its own list with one entry per x index, and min
        // and max track single values rather than sums.
        min = 0.0
        max = 0.0
        valuesList = ArrayList()
        for (i in barEntity.yData_2.indices) {
            val tempsValues = ArrayList<BarEntry>()
            for (j in barEntity.xData!!.indices) {
                if (j >= (barEntity.yData_2[i] as ChartYDataEntity).data!!.size) {
                    // Missing or null points take their x from xData_2 parsed as a float, which
                    // throws NumberFormatException when that text isn't a number. Present points
                    // use the index j instead.
                    val yAxisValue = (barEntity.xData_2[j] as String).toFloat()
                    tempsValues.add(BarEntry(yAxisValue, 0f))
                } else {
                    if ((barEntity.yData_2[i] as ChartYDataEntity).data!![j] == null) {
                        val yAxisValue = (barEntity.xData_2[j] as String).toFloat()
                        tempsValues.add(BarEntry(yAxisValue, 0f))
                    } else {
                        val yAxiyAcixValue = ((barEntity.yData_2[i] as ChartYDataEntity).data!![j] as Number).toDouble()
                        tempsValues.add(BarEntry(j.toFloat(), yAxiyAcixValue.toFloat()))
                        if (yAxiyAcixValue > max) {
                            max = yAxiyAcixValue
                        }
                        if (yAxiyAcixValue < min) {
                            min = yAxiyAcixValue
                        }
                    }
                }
            }
            // Every list holds exactly xData.size entries, which keeps the series aligned index by
            // index for grouping.
            valuesList.add(tempsValues)
        }
    }

    /**
     * 得到折线
     *
     * @param context
     * @param xStartList
     * @param xEndList
     * @param size
     * @param ymax
     * @return
     */
    private fun getMultiLineData(context: Context, xStartList: ArrayList<Int>,
                                 xEndList: ArrayList<Int>, size: Int, ymax: Float): LineData {
        // Uses the same walk as getLineData, except the last highlighted index is xEndList[i] - 1,
        // one later. For example, start 2 and end 3 with size 5 give 0, ymax, ymax, 0, 0.
        val d = LineData()
        val yVals = ArrayList<Entry>()
        run {
            var i = 0
            var index = 0
            while (i < xStartList.size) {
                val startIndex = xStartList[i] - 1
                val endCount = xEndList[i] - 1
                //处理最后一个点，避免多个控
                val endIndex = if (i == xStartList.size - 1 && endCount < size) {
                    size
                } else {
                    endCount + 1
                }
                while (index < endIndex) {
                    if (startIndex > index || endCount < index) {
                        yVals.add(Entry(index.toFloat(), 0f))
                    } else {
                        yVals.add(Entry(index.toFloat(), ymax))
                    }
                    index++
                }
                i++
                index = endIndex
            }
        }
        val set1 = LineDataSet(yVals, "")
        set1.mode = LineDataSet.Mode.STEPPED
        set1.cubicIntensity = 0.2f
        set1.setDrawCircles(false)
        set1.setDrawFilled(true)
        set1.lineWidth = 1f
        set1.highLightColor = ContextCompat.getColor(context, R.color.transparent)
        set1.highlightLineWidth = 1f
        set1.color = ContextCompat.getColor(context, R.color.limitLineColor)
        set1.fillColor = ContextCompat.getColor(context, R.color.limitLineColor)
        set1.fillAlpha = 45
        set1.setDrawValues(false)
        set1.setDrawHorizontalHighlightIndicator(false)
        set1.setDrawVerticalHighlightIndicator(true)
        d.addDataSet(set1)
        return d
    }

    /**
     * 多重设置
     *
     * @param entity
     * @return
     */
    private fun getMultiBarData(entity: MulBarChartEntity): BarData? {
        //柱形图中柱与柱的间距
        val barSpace = 0f
        //一组中的所有bar的间距
        val groupSpace = 0f
        //柱形图的宽度
        val barWidth = (1 - groupSpace) / valuesList.size
        // Zero group and bar spacing split each one-unit slot evenly. For example, 4 series give
        // bars 0.25 wide, so each group fills exactly one unit.
        val dataSets: MutableList<IBarDataSet> = ArrayList()
        for (i in valuesList.indices) {
            val barDataSet = BarDataSet(valuesList[i], (entity.yData_2[i] as ChartYDataEntity).name)
            barDataSet.setDrawIcons(false)
            // Series i takes colour i from BaseUtils.lineColors, so there must be at least as many
            // colours as series.
            val colours = intArrayOf(BaseUtils.lineColors[i])
            barDataSet.colors = ColorTemplate.createColors(colours)
            dataSets.add(barDataSet)
        }
        val data = BarData(dataSets)
        data.setDrawValues(false)
        data.setValueTextColor(Color.BLACK)
        data.setValueTextSize(8f)
        data.barWidth = barWidth
        // Lays the groups out from x = 0, matching the 0-to-count axis range set in
        // setMultiCombinedData.
        data.groupBars(0f, groupSpace, barSpace)
        return data
    }

    /**
     * 提示没有数据的变化
     *
     * @param context
     * @param barChart
     */
    fun noChartData(context: Context, barChart: BarChart) {
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one, such as the main thread. After 100 ms the chart's data is cleared and the no-data
        // text is shown, which also removes any data set during that delay.
        val handler = Handler()
        val runnable = Runnable {
            barChart.clear()
            barChart.setNoDataText(context.getString(R.string.no_data))
            barChart.invalidate()
        }
        handler.postDelayed(runnable, 100)
    }
}
