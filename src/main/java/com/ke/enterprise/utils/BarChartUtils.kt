/*
 * Sets up and fills MPAndroidChart bar charts from a MulBarChartEntity, in single-series, stacked
 * and grouped forms. commonInitBarChart applies the fixed styling to a chart first. It reads the
 * legend form and label angle held in this object, so the two setters only affect charts
 * initialised after they are called. The single and stacked builders turn series values into
 * BarEntry lists and track the lowest and highest value, then hand off to setBarData, which
 * derives the Y range, marker, colours and bar width. The grouped builders do that work themselves
 * and lay the bars out with groupBars; noChartData clears a chart and shows the no-data message.
 */
package com.ke.enterprise.utils

import android.content.Context
import android.graphics.Color
import android.os.Handler

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.XAxis.XAxisPosition
import com.github.mikephil.charting.components.YAxis.YAxisLabelPosition
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.ke.enterprise.entity.chart.ChartYDataEntity
import com.ke.enterprise.entity.chart.MulBarChartEntity

import ke.core.R
import ke.core.charts.BarChartMarkerView
import ke.core.charts.ChartAxisUtil
import ke.core.charts.XAxisValueFormatter
import ke.core.utils.BaseUtils

object BarChartUtils {

    /**
     * Shared by every chart this object sets up: commonInitBarChart copies it into the X axis
     * label rotation, so setBarChartRotationAngle must run before that call to matter.
     */
    private var rotationAngle = 0f
    /**
     * Legend shape applied by commonInitBarChart only when its lendFlag is true; it stays LINE
     * until setBarChartLendType changes it.
     */
    private var lendForm = Legend.LegendForm.LINE
    private const val textSize = 8f
    private const val axisLineWidth = 1f
    private const val gridLineWidth = 0.5f

    fun setBarChartBackground() {
    }

    // 类型 lendForm.LINE, Legend.LegendForm.CIRCLE, lendForm.SQUARE, lendForm.DEFAULT, lendForm.NONE
    fun setBarChartLendType(form: Legend.LegendForm) {
        // Changes the form for all later commonInitBarChart calls, not for charts already
        // initialised.
        lendForm = form
    }

    // set the x rotate Angle
    fun setBarChartRotationAngle(angle: Float) {
        // Takes effect only on charts initialised afterwards; the grouped builders may still
        // override it with -60 when there are more than 20 X values.
        rotationAngle = angle
    }

    // set the y limited lines
    fun addYLimitLines(context: Context, barChart: BarChart, limitData: FloatArray) {
        // Each value in limitData becomes one dashed line across the chart at that Y value; an
        // empty array just removes the existing lines.
        val leftAxis = barChart.axisLeft
        // Clearing first makes repeated calls replace the lines instead of piling up duplicates.
        leftAxis.removeAllLimitLines()
        for (item in limitData) {
            val limitLine = LimitLine(item)
            limitLine.lineColor = ContextCompat.getColor(context, R.color.limitLineColor)
            limitLine.lineWidth = 1f
            limitLine.enableDashedLine(10f, 10f, 0f) // 限制线为虚线显示
            leftAxis.addLimitLine(limitLine)
        }
        barChart.invalidate()// refresh limited Y Value
    }

    /**
     * Same as addYLimitLines but on the X axis, so each value is an X position where a vertical
     * dashed line is drawn.
     */
    fun addXLimitLines(context: Context, barChart: BarChart, limitData: FloatArray) {
        val xAxis = barChart.xAxis
        xAxis.removeAllLimitLines()
        for (item in limitData) {
            val limitLine = LimitLine(item)
            limitLine.lineColor = ContextCompat.getColor(context, R.color.limitLineColor)
            limitLine.lineWidth = 1f
            limitLine.enableDashedLine(10f, 10f, 0f)
            xAxis.addLimitLine(limitLine)
        }
        barChart.invalidate()
    }

    // common methods
    fun commonInitBarChart(context: Context, barChart: BarChart, lendFlag: Boolean) {
        // Applies the shared look and should run before any of the data builders, because they
        // overwrite the Y range and X label settings it leaves behind.
        val desc = barChart.description
        desc.isEnabled = false

        // touch
        barChart.setTouchEnabled(true)
        // drag
        barChart.isDragEnabled = false
        // scale
        barChart.setScaleEnabled(false)
        // zoom
        barChart.setPinchZoom(false)

        // background child chart
        barChart.setDrawGridBackground(false)
        barChart.setDrawBarShadow(false)

        barChart.setDrawValueAboveBar(true)
        // With more than 60 visible values the library stops drawing value labels; value drawing
        // is also turned off later in setBarData.
        barChart.setMaxVisibleValueCount(60)

        // Kept blank so an empty chart shows nothing until noChartData puts the message in.
        barChart.setNoDataText("")
        barChart.setNoDataTextColor(ContextCompat.getColor(context, R.color.noDataTextColor))

        // 只显示左侧
        val rightAxis = barChart.axisRight
        rightAxis.isEnabled = false

        barChart.extraBottomOffset = 5f

        // 自定义X轴
        val xAxis = barChart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        //是否绘制X坐标轴上的网格线（背景里面的竖线）
        xAxis.setDrawGridLines(false)
        // Granularity 1 keeps X labels on whole steps, which matches the integer bar indices that
        // the builders use as X values.
        xAxis.granularity = 1f; // only intervals of 1

        //设置横坐标的label值的颜色
        xAxis.textColor = ContextCompat.getColor(context, R.color.textColorPrimary)
        //设置横坐标label显示的角度
        xAxis.labelRotationAngle = rotationAngle
        //设置X轴文字大小
        xAxis.textSize = textSize
        //设置X坐标轴的宽度
        xAxis.axisLineWidth = axisLineWidth
        //设置X坐标轴的颜色
        xAxis.axisLineColor = ContextCompat.getColor(context, R.color.gridLineColor)
        //设置与网格线宽度
        xAxis.gridLineWidth = gridLineWidth
        //设置网格线的颜色
        xAxis.gridColor = ContextCompat.getColor(context, R.color.gridLineColor)
        // 自定义Y轴
        val leftAxis = barChart.axisLeft
        val rightAxis1 = barChart.axisRight
        rightAxis1.isEnabled = false

        //设置Y轴上标签的数量，第二个参数表示是否强制显示该数量
        leftAxis.setLabelCount(6, false)
        //设置Y轴位置属于图表外部
        leftAxis.position = YAxisLabelPosition.OUTSIDE_CHART
        //设置Y轴标签距离顶部的距离
        leftAxis.spaceTop = 15f

        //字体大小
        leftAxis.textSize = textSize

        //设置Y坐标轴上字体的颜色
        leftAxis.textColor = ContextCompat.getColor(context, R.color.textColorPrimary)

        //设置Y坐标轴的颜色
        leftAxis.axisLineColor = ContextCompat.getColor(context, R.color.lineColor)

        //左侧Y坐轴是否绘制
        leftAxis.setDrawAxisLine(false)
        //是否绘制Y坐标轴上的网格线（背景的横向上的线）
        leftAxis.setDrawGridLines(true)

        //设置Y轴的背景网格的分割限为虚线
        leftAxis.enableGridDashedLine(10f, 10f, 0f)
        //设置Y坐标轴网格线的宽度
        leftAxis.gridLineWidth = gridLineWidth
        //设置Y坐标轴网格线的颜色
        leftAxis.gridColor = ContextCompat.getColor(context, R.color.gridLineColor)
        // Placeholder range only; setBarData and the grouped builders replace both bounds once
        // data arrives.
        leftAxis.axisMinimum = 0f
        leftAxis.axisMaximum = 100f

        //设置图例
        if (lendFlag) {
            val legend = barChart.legend
            //图例条目的横向间距
            legend.xEntrySpace = 10f

            //图例条目的纵向间距
            legend.yEntrySpace = 5f

            //显示图例
            legend.isEnabled = true
            // Wrapping lets many series names go onto several lines below the chart instead of
            // running off the side.
            legend.setWordWrapEnabled(true)

            //设置显示的形状
            legend.form = lendForm

            // set the size
            legend.formSize = 15f

            // set the text size
            legend.textSize = textSize

            // set the text color
            legend.textColor = ContextCompat.getColor(context, R.color.textColorPrimary)

            // center bottom
            legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
            legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
        } else {
            // Hiding the legend here lets dashboard charts that pass lendFlag false use the whole
            // area for bars.
            val legend = barChart.legend
            legend.isEnabled = false
        }
        // 刷新数据
        barChart.invalidate()
    }

    // set a single bar chart, collecting the max and min values
    fun setBar(context: Context, barChart: BarChart, entity: MulBarChartEntity, unit: String) {
        // Draws one series: labels come from the first yData item, while the bar heights come from
        // the first yData_2 item cast to ChartYDataEntity. Each X index gets a bar, and missing
        // values become zero-height bars.
        val yVals1 = ArrayList<BarEntry>()
        val labels = arrayOfNulls<String>(1)
        labels[0] = entity.yData!![0].name
        // X Axis
        val xAxis = barChart.xAxis
        // One label per xData item, made by adding unit to it; for example 3 with unit "h" gives
        // "3h".
        val axisValues = arrayOfNulls<String>(
                entity.xData!!.size)
        for (i in entity.xData!!.indices)
            axisValues[i] = entity.xData!![i].toString() + unit
        val formatter = XAxisValueFormatter(axisValues)
        xAxis.valueFormatter = formatter

        // Both bounds start at 0, so high is never below 0 and low never above 0. For data [5,
        // null, -3] over four X values, the bars are 5, 0, -3, 0, with high 5 and low -3.
        var lowValue = 0.0
        var highValue = 0.0
        for (i in entity.xData!!.indices) {
            // When xData is longer than the series data, the missing tail is filled with zero bars
            // so every label still has a bar.
            if (i >= (entity.yData_2[0] as ChartYDataEntity).data!!.size) {
                yVals1.add(BarEntry(i.toFloat(), 0f))
            } else if (((entity.yData_2[0] as ChartYDataEntity).data
                    ?: throw NullPointerException())[i] == null) {
                yVals1.add(BarEntry(i.toFloat(), 0f))
            } else {
                val `val` = ((entity.yData_2[0] as ChartYDataEntity).data
                    ?: throw NullPointerException())[i].toDouble()


                yVals1.add(BarEntry(i.toFloat(), `val`.toFloat()))
                if (`val` > highValue) {
                    highValue = `val`
                }
                if (`val` < lowValue) {
                    lowValue = `val`
                }
            }
        }
        // Passes yData_2.size as the colour count and an empty label array for the marker, so the
        // marker gets no per-bar names here.
        setBarData(context, barChart, yVals1, false, unit, lowValue, highValue, entity.yData_2.size, labels, arrayOf())
    }

    // 统一起始值（其中以 0 值为起始）
    fun setBarWithSize(context: Context, barChart: BarChart, entity: MulBarChartEntity, unit: String, xSize: Int) {
        // Like setBar, but the bar count comes from xSize, not from xData. Labels run from the
        // first xData value upward, so charts of different lengths share one numbering.
        val yVals1 = ArrayList<BarEntry>()
        val labels = arrayOfNulls<String>(1)
        labels[0] = entity.yData!![0].name

        // Only the first xData value is used, and a non-positive start falls back to 0. With
        // xData[0] = 7, xSize 3 and unit "h", the labels are "7h", "8h", "9h".
        val xDataIndex = if (entity.xData!![0].toInt() > 0) {
            entity.xData!![0].toInt()
        } else {
            0
        }

        val xAxis = barChart.xAxis
        val axisValues = arrayOfNulls<String>(xSize)
        for (i in 0 until xSize) {
            axisValues[i] = (i + xDataIndex).toString() + unit
        }
        val formatter = XAxisValueFormatter(axisValues)
        xAxis.valueFormatter = formatter

        var lowValue = 0.0
        var highValue = 0.0
        // Indices past the end of the data, or null values, become zero bars, so there are always
        // exactly xSize entries.
        for (i in 0 until xSize) {
            if (i >= ((entity.yData_2[0] as ChartYDataEntity).data
                            ?: throw NullPointerException()).size) {
                yVals1.add(BarEntry(i.toFloat(), 0f))
            } else if (((entity.yData_2[0] as ChartYDataEntity).data
                            ?: throw NullPointerException())[i] == null) {
                yVals1.add(BarEntry(i.toFloat(), 0f))
            } else {
                val `val` = ((entity.yData_2[0] as ChartYDataEntity).data
                        ?: throw NullPointerException())[i].toDouble()


                yVals1.add(BarEntry(i.toFloat(), `val`.toFloat()))
                if (`val` > highValue) {
                    highValue = `val`
                }
                if (`val` < lowValue) {
                    lowValue = `val`
                }
            }
        }
        setBarData(context, barChart, yVals1, false, unit, lowValue, highValue, entity.yData_2.size, labels, arrayOf())
    }

    /**
     * Builds one stacked bar per xData item, with one segment per yData series. The range is
     * tracked on the stack totals, not on the single segments. The flag and axisValues are passed
     * on to the marker.
     */
    fun setStackBar (context: Context, barChart: BarChart, entity: MulBarChartEntity, flag:Boolean, unit: String) {
        val yVals1 = ArrayList<BarEntry>()
        val labels = arrayOfNulls<String>(entity.yData!!.size)
        // X Axis
        val xAxis = barChart.xAxis
        val axisValues = arrayOfNulls<String>(
                entity.xData!!.size)
        for (i in entity.xData!!.indices)
            axisValues[i] = """${entity.xData!![i]}${unit}"""
        val formatter = XAxisValueFormatter(axisValues)
        xAxis.valueFormatter = formatter

        var lowValue = 0.0
        var highValue = 0.0
        for (i in entity.xData!!.indices) {
            var resultPer = 0.0
            // Holds one value per series at this X position and becomes the segment values of a
            // single stacked BarEntry.
            val entries = FloatArray(entity.yData!!.size)
            for (j in entity.yData!!.indices) {
                val data = entity.yData!![j].data
                // A null series list throws here; an empty list or a short one gives 0 for that
                // segment.
                if (data!!.isNotEmpty()) {
                    if (i >= data.size) {
                        entries[j] = 0f
                    } else {
                        entries[j] = data[i].toFloat()
                    }
                } else {
                    entries[j] = 0f
                }

                labels[j] = entity.yData!![j].name
                // The total is what sets the Y range. For series [2, 4] and [3] at index 1, the
                // segments are [4, 0] and the total is 4.
                resultPer += entries[j].toDouble()
            }
            // 以总数做换算

            if (resultPer > highValue) {
                highValue = resultPer
            }
            if (resultPer < lowValue) {
                lowValue = resultPer
            }

            yVals1.add(BarEntry(i.toFloat(), entries))
        }
        // The colour count comes from yData_2.size while the segments come from yData, so each
        // stacked segment is coloured by position from that count.
        setBarData(context, barChart, yVals1, flag, unit, lowValue, highValue, entity.yData_2.size, labels, axisValues)
    }

    /**
     * The stacked form of setBarWithSize: it makes xSize stacked bars labelled from the first
     * xData value, and pads short or empty series with 0.
     */
    fun setStackBarWithSize (context: Context, barChart: BarChart, entity: MulBarChartEntity, flag:Boolean, unit: String, xSize: Int) {
        val yVals1 = ArrayList<BarEntry>()
        val labels = arrayOfNulls<String>(entity.yData!!.size)

        // The same start rule as in setBarWithSize: a positive first xData value offsets every
        // label, and anything else starts at 0.
        val xDataIndex = if (entity.xData!![0].toInt() > 0) {
            entity.xData!![0].toInt()
        } else {
            0
        }

        // X Axis
        val xAxis = barChart.xAxis
        val axisValues = arrayOfNulls<String>(xSize)
        for (i in 0 until  xSize)
            axisValues[i] = (i + xDataIndex).toString() + unit
        val formatter = XAxisValueFormatter(axisValues)
        xAxis.valueFormatter = formatter

        var lowValue = 0.0
        var highValue = 0.0
        // This loop runs over xSize and not over the data length, so series longer than xSize are
        // cut off at xSize bars.
        for (i in 0 until xSize) {
            var resultPer = 0.0
            val entries = FloatArray(entity.yData!!.size)
            for (j in entity.yData!!.indices) {
                val data = entity.yData!![j].data
                if (data!!.isNotEmpty()) {
                    if (i >= data.size) {
                        entries[j] = 0f
                    } else {
                        entries[j] = data[i].toFloat()
                    }
                } else {
                    entries[j] = 0f
                }

                labels[j] = entity.yData!![j].name
                resultPer += entries[j].toDouble()
            }
            // 以总数做换算

            if (resultPer > highValue) {
                highValue = resultPer
            }
            if (resultPer < lowValue) {
                lowValue = resultPer
            }

            yVals1.add(BarEntry(i.toFloat(), entries))
        }
        setBarData(context, barChart, yVals1, flag, unit, lowValue, highValue, entity.yData_2.size, labels, axisValues)
    }

    /**
     * Shared end step for the single and stacked builders. It sets up the axes from min and max,
     * attaches the marker, then either refills the chart's first data set or builds a new one. The
     * size argument sets how many colours are used, and labels provides the legend and stack
     * names.
     */
    fun setBarData(context: Context, barChart: BarChart, yVals: ArrayList<BarEntry>, flag:Boolean, unit: String, min:Double, max:Double, size:Int, labels:Array<String?>, xString:Array<String?>) {
        // X Axis
        val xAxis = barChart.xAxis
        var labelCount = yVals.size
        // Above 20 bars only half the labels are asked for, for example 30 bars give 15 labels, so
        // the text does not overlap.
        if (yVals.size > 20) {
            labelCount = (yVals.size / 2)
        }
        xAxis.setLabelCount(labelCount)

        // Any negative value puts the X labels at the top, so they stay clear of bars that hang
        // below zero.
        if (min < 0.0) {
            xAxis.position = XAxisPosition.TOP
        } else {
            xAxis.position = XAxisPosition.BOTTOM
        }

        var dataMax = max
        // When every value is zero or below and at least one is negative, a top of 200 is passed
        // in so the axis helper still gets a positive upper bound. The X axis line is hidden then
        // because it would sit at the top.
        if (max <= 0.0 && min != 0.0) {
            dataMax = 200.0
            xAxis.axisLineColor = ContextCompat.getColor(context, R.color.transparent)
        } else {
            xAxis.axisLineColor = ContextCompat.getColor(context, R.color.gridLineColor)
        }

        // The result is read as [0] top, [1] bottom and [2] step; the axis bounds are set straight
        // from the first two.
        val axisYData = ChartAxisUtil.gfGetMaxMin(dataMax, min, false)

        // Y Axis
        val leftAxis = barChart.axisLeft
        leftAxis.axisMinimum = axisYData[1].toFloat()
        leftAxis.axisMaximum = axisYData[0].toFloat()
        //设置Y轴上线条的个数
        val total = axisYData[0] - axisYData[1]
        // The label count is the number of steps plus one, so every step edge gets a label. For
        // example, top 100, bottom 0 and step 20 give 5 steps and 6 labels.
        val avg = total / axisYData[2]
        barChart.axisLeft.setLabelCount(avg.toInt() + 1, true)


        // A new marker is made on every call. flag, unit and xString go to it, so tapped bars show
        // in the same unit as the axis.
        val mv = BarChartMarkerView(context, barChart, flag, unit, xString)
        // Set the marker to the chart
        mv.chartView = barChart
        barChart.marker = mv

        barChart.isHighlightFullBarEnabled = true

        // Reuse path: if the chart already has data, only the first data set's values are swapped.
        // Its label, colours and stack labels stay as they were when it was first built.
        if (barChart.data != null &&
                barChart.data.dataSetCount > 0) {
            //设置数据
            val set1 = barChart.data.getDataSetByIndex(0) as BarDataSet
            set1.values = yVals
            // Width is a share of each X slot: thin bars for 1 to 3 entries, 0.6 for 4 to 12, and
            // 0.9 for more. An empty list also falls into the 0.9 case.
            when (yVals.size) {
                in 1..3 -> barChart.data.barWidth = 0.1f
                in 4..12 -> barChart.data.barWidth = 0.6f
                else -> barChart.data.barWidth = 0.9f
            }
            barChart.data.notifyDataChanged()
            barChart.notifyDataSetChanged()
            // draw points over time
            barChart.animateXY(1500, 1500)
        } else {
            //创建一个数据集,并给它一个标签
            val set1: BarDataSet
            // With more than one colour, the set label is left empty and the per-segment
            // stackLabels name the legend items instead.
            if (size>1) {
                set1 = BarDataSet(yVals, "")
            } else {
                set1 = BarDataSet(yVals, labels[0])
            }

            set1.setDrawIcons(false)
            //设置显示的颜色
            val colors = IntArray(size)
            // Colours beyond the length of BaseUtils.lineColors stay 0, which is Color.TRANSPARENT
            // in Android, so those segments draw invisible.
            for (i in 0 until size) {
                if (i < BaseUtils.lineColors.size) {
                    colors[i] = BaseUtils.lineColors[i]
                }
            }
            set1.setColors(*colors)
            // 多条显示标题
            if (labels.isNotEmpty()) {
                set1.stackLabels = labels
            }

            val dataSets = ArrayList<IBarDataSet>()
            dataSets.add(set1) // add the datasets

            //创建一个数据集的数据对象
            val data = BarData(dataSets)

            // Values over the bars are off; the text colour and size below only matter if drawing
            // is turned on again.
            data.setDrawValues(false)
            data.setValueTextColor(Color.BLACK)
            data.setValueTextSize(textSize)

            when (yVals.size) {
                in 1..3 -> data.barWidth = 0.1f
                in 4..12 -> data.barWidth = 0.6f
                else -> data.barWidth = 0.9f
            }

            //设置柱状图的数据对象
            barChart.data = data
            // draw points over time
            barChart.animateXY(1500, 1500)
        }

    }


    // GroupedBarDiagram Chart for 多条数据
    fun setMultiBarData(context: Context, barChart: BarChart, entity: MulBarChartEntity, unit: String) {
        // Grouped bars: one BarDataSet per yData_2 series, placed side by side in each X slot. It
        // does its own range, marker and width work instead of calling setBarData.
        val groupSpace = 0f
        val groups = ArrayList<ArrayList<BarEntry>>()

        val nowInterval = 1f

        val sizes = entity.yData!!.size
        // The slot width of 1 is shared out among the yData series. With 4 series each bar is 0.25
        // wide, so a group fills its slot exactly with no gaps.
        val barSpace = (nowInterval - groupSpace) / sizes
        val barWidth = barSpace
        // X Axis
        val xAxis = barChart.xAxis

        xAxis.setDrawGridLines(true)
        val axisValues = arrayOfNulls<String>(
                entity.xData!!.size)
        for (i in entity.xData!!.indices)
            axisValues[i] = entity.xData!![i].toString() + unit
        val formatter = XAxisValueFormatter(axisValues)
        xAxis.valueFormatter = formatter

        // calculate the low number
        var lowNum = 0.0
        // calculate the high number
        var highNum = 0.0

        // Builds one entry list per yData_2 series. Missing or null values give zero bars, and the
        // extremes are tracked across all series together.
        val yData2Size = entity.yData_2.size
        for (i in 0 until yData2Size) {
            val yVals = java.util.ArrayList<BarEntry>()
            for (j in entity.xData!!.indices) {
                if (j >= (entity.yData_2[i] as ChartYDataEntity).data!!.size) {
                    yVals.add(BarEntry((entity.xData_2[j] as String).toFloat(), 0f))
                } else if (((entity.yData_2[i] as ChartYDataEntity).data
                        ?: throw NullPointerException())[j] == null) {
                    yVals.add(BarEntry((entity.xData_2[j] as String).toFloat(), 0f))
                } else {
                    val `val` = ((entity.yData_2[i] as ChartYDataEntity).data
                            ?: throw NullPointerException())[j].toDouble()
                    yVals.add(BarEntry(j.toFloat(), `val`.toFloat()))
                    if (`val` > highNum) {
                        highNum = `val`
                    }
                    if (`val` < lowNum) {
                        lowNum = `val`
                    }
                }
            }
            groups.add(yVals)
        }

        // More than 40 X values: half the labels, rotated by -60. From 21 to 40: all labels,
        // rotated. Up to 20: all labels, keeping the rotation set by commonInitBarChart.
        if (entity.xData!!.size > 40) {
            xAxis.setLabelCount(entity.xData!!.size / 2)
            xAxis.labelRotationAngle = -60f
        } else {
            xAxis.setLabelCount(entity.xData!!.size)
            if (entity.xData!!.size > 20) {
                xAxis.labelRotationAngle = -60f
            }
        }
        //最小值
        xAxis.axisMinimum = 0f
        //最大
        xAxis.axisMaximum = entity.xData!!.size.toFloat()
        //居中
        xAxis.setCenterAxisLabels(true)

        if (lowNum < 0) {
            xAxis.position = XAxisPosition.TOP
        } else {
            xAxis.position = XAxisPosition.BOTTOM
        }

        var dataMax = highNum
        // The same all-negative rule as in setBarData: 200 stands in as the top and the X axis
        // line is hidden.
        if (highNum <= 0.0 && lowNum != 0.0) {
            dataMax = 200.0
            xAxis.axisLineColor = ContextCompat.getColor(context, R.color.transparent)
        } else {
            xAxis.axisLineColor = ContextCompat.getColor(context, R.color.gridLineColor)
        }

        val axisYData = ChartAxisUtil.gfGetMaxMin(dataMax, lowNum, false)

        // Y Axis
        val leftAxis = barChart.axisLeft
        leftAxis.axisMinimum = axisYData[1].toFloat()
        leftAxis.axisMaximum = axisYData[0].toFloat()
        //设置Y轴上线条的个数
        val total = axisYData[0] - axisYData[1]
        val avg = total / axisYData[2]
        barChart.axisLeft.setLabelCount(avg.toInt() + 1, true)


        val mv = BarChartMarkerView(context, barChart, false, unit, arrayOf())
        // Set the marker to the chart
        mv.chartView = barChart
        barChart.marker = mv

        barChart.isHighlightFullBarEnabled = true

        val dataSets = ArrayList<IBarDataSet>()
        for (i in groups.indices) {

            // An existing data set at this index gets its values swapped. Series beyond the
            // existing count get new sets named from yData_2.
            if (barChart.data != null && barChart.data.dataSetCount > i) {
                val dataSet = barChart.data.getDataSetByIndex(i) as BarDataSet
                dataSet.values = groups[i]
                when (entity.xData!!.size) {
                    in 1..3 -> barChart.data.barWidth = 0.1f
                    in 4..12 -> barChart.data.barWidth = 0.6f
                    else -> barChart.data.barWidth = 0.9f
                }
                barChart.data.notifyDataChanged() // let the chart know its data changed
                barChart.notifyDataSetChanged()
                dataSets.add(dataSet)
            } else {
                val set = BarDataSet(groups[i], (entity.yData_2[i] as ChartYDataEntity).name)
                set.setDrawIcons(false)
                // One colour per series by index, so the number of yData_2 series must not be more
                // than BaseUtils.lineColors or this indexing throws.
                set.setColors(BaseUtils.lineColors[i])

                dataSets.add(set)
            }
        }

        // A fresh BarData is always assigned. groupBars(0, 0, 0) then shifts each group so it
        // starts at its slot's left edge. Each group is barWidth × series count + groupSpace = 1
        // wide, which fits the axis from 0 to xData.size, with labels centred in each slot.
        val data = BarData(dataSets)

        data.setDrawValues(false)
        data.setValueTextColor(Color.BLACK)
        data.setValueTextSize(textSize)
        barChart.data = data
        //柱形图的宽度
        data.barWidth = barWidth

        //修改开始显示柱状图的X轴的起始位置
        data.groupBars(0f, groupSpace, 0f)

        barChart.animateXY(1500, 1500)
    }

    /**
     * The same as setMultiBarData, but with xSize slots labelled from the first xData value. Every
     * entry X is its own index j, and series are padded or cut to xSize.
     */
    fun setMultiBarDataWithSize(context: Context, barChart: BarChart, entity: MulBarChartEntity, unit: String, xSize: Int) {
        val groupSpace = 0f
        val groups = ArrayList<ArrayList<BarEntry>>()

        val nowInterval = 1f

        // X Axis
        val xAxis = barChart.xAxis

        // A positive first xData value offsets the labels; for example 5 with xSize 3 and unit "d"
        // gives "5d", "6d", "7d".
        val xDataIndex = if (entity.xData!![0].toInt() > 0) {
            entity.xData!![0].toInt()
        } else {
            0
        }

        xAxis.setDrawGridLines(true)
        val axisValues = arrayOfNulls<String>(xSize)
        for (i in 0 until xSize)
            axisValues[i] = (i + xDataIndex).toString() + unit
        val formatter = XAxisValueFormatter(axisValues)
        xAxis.valueFormatter = formatter

        // calculate the low number
        var lowNum = 0.0
        // calculate the high number
        var highNum = 0.0

        // Each series gives exactly xSize entries at X = 0 to xSize - 1; the null and short-data
        // cases both turn into zero bars.
        for (i in entity.yData_2.indices) {
            val yVals = java.util.ArrayList<BarEntry>()
            for (j in 0 until xSize) {
                if (j >= (entity.yData_2[i] as ChartYDataEntity).data!!.size) {
                    yVals.add(BarEntry(j.toFloat(), 0f))
                } else if (((entity.yData_2[i] as ChartYDataEntity).data
                                ?: throw NullPointerException())[j] == null) {
                    yVals.add(BarEntry(j.toFloat(), 0f))
                } else {
                    val `val` = ((entity.yData_2[i] as ChartYDataEntity).data
                            ?: throw NullPointerException())[j].toDouble()
                    yVals.add(BarEntry(j.toFloat(), `val`.toFloat()))
                    if (`val` > highNum) {
                        highNum = `val`
                    }
                    if (`val` < lowNum) {
                        lowNum = `val`
                    }
                }
            }
            groups.add(yVals)
        }

        // The same label thinning as in setMultiBarData, but based on xSize: above 40 half the
        // labels, above 20 rotated by -60.
        if (xSize > 40) {
            xAxis.setLabelCount(xSize / 2)
            xAxis.labelRotationAngle = -60f
        } else {
            xAxis.setLabelCount(xSize)
            if (xSize > 20) {
                xAxis.labelRotationAngle = -60f
            }
        }
        //最小值
        xAxis.axisMinimum = 0f
        //最大
        xAxis.axisMaximum = xSize.toFloat()
        //居中
        xAxis.setCenterAxisLabels(true)

        if (lowNum < 0) {
            xAxis.position = XAxisPosition.TOP
        } else {
            xAxis.position = XAxisPosition.BOTTOM
        }

        var dataMax = highNum
        if (highNum <= 0.0 && lowNum != 0.0) {
            dataMax = 200.0
            xAxis.axisLineColor = ContextCompat.getColor(context, R.color.transparent)
        } else {
            xAxis.axisLineColor = ContextCompat.getColor(context, R.color.gridLineColor)
        }

        val axisYData = ChartAxisUtil.gfGetMaxMin(dataMax, lowNum, false)

        // Y Axis
        val leftAxis = barChart.axisLeft
        leftAxis.axisMinimum = axisYData[1].toFloat()
        leftAxis.axisMaximum = axisYData[0].toFloat()
        //设置Y轴上线条的个数
        val total = axisYData[0] - axisYData[1]
        val avg = total / axisYData[2]
        barChart.axisLeft.setLabelCount(avg.toInt() + 1, true)


        val mv = BarChartMarkerView(context, barChart, false, unit, arrayOf())
        // Set the marker to the chart
        mv.chartView = barChart
        barChart.marker = mv

        barChart.isHighlightFullBarEnabled = true

        val dataSets = ArrayList<IBarDataSet>()
        for (i in groups.indices) {

            // Width buckets in the reuse branch are keyed on xData.size, not on xSize.
            if (barChart.data != null && barChart.data.dataSetCount > i) {
                val dataSet = barChart.data.getDataSetByIndex(i) as BarDataSet
                dataSet.values = groups[i]
                when (entity.xData!!.size) {
                    in 1..3 -> barChart.data.barWidth = 0.1f
                    in 4..12 -> barChart.data.barWidth = 0.6f
                    else -> barChart.data.barWidth = 0.9f
                }
                barChart.data.notifyDataChanged() // let the chart know its data changed
                barChart.notifyDataSetChanged()
                dataSets.add(dataSet)
            } else {
                val set = BarDataSet(groups[i], (entity.yData_2[i] as ChartYDataEntity).name)
                set.setDrawIcons(false)
                // As in setMultiBarData, each series takes the lineColors entry at its index, so
                // the series count is limited by that array's length.
                set.setColors(BaseUtils.lineColors[i])

                dataSets.add(set)
            }
        }

        // The bar width below is 1 divided by the yData count, while the sets come from yData_2.
        // The groups fill a slot of 1 only when the two counts match.
        val data = BarData(dataSets)

        data.setDrawValues(false)
        data.setValueTextColor(Color.BLACK)
        data.setValueTextSize(textSize)
        barChart.data = data
        //柱形图的宽度
        data.barWidth = (nowInterval - groupSpace) / entity.yData!!.size

        //修改开始显示柱状图的X轴的起始位置
        data.groupBars(0f, groupSpace, 0f)

        barChart.animateXY(1500, 1500)
    }

    // show the no data text
    fun noChartData(context: Context, barChart: BarChart) {
        // Runs after 100 ms on a Handler bound to the calling thread's Looper, so it must be
        // called from a thread that has one. clear() drops the chart data, so the next setBarData
        // call builds new data sets.
        Handler().postDelayed({
            barChart.clear()
            barChart.setNoDataText(context.getString(R.string.no_data))
            barChart.invalidate()
        }, 100)
    }
}
