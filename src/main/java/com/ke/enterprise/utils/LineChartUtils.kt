/*
 * Draws line charts with the MPAndroidChart library and styles them consistently, using one shared
 * singleton whose settings apply to every chart it touches. A caller first sets any style options,
 * then calls commonInitLineChart to prepare axes and legend, then calls one of the three data
 * methods (per-quarter points on a 0–24 axis, numeric x values, or indexed labels with a unit),
 * and optionally addLimitZone to overlay shaded bands. The data methods share state with
 * addLimitZone: dataSets, type and ymax are left by the last data call and read afterwards. With
 * more than 15 series, a tap opens a popup listing every series at that x instead of the single
 * marker view.
 */
package com.ke.enterprise.utils

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.view.View
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import ke.core.R
import ke.core.charts.ChartAxisUtil
import ke.core.charts.ChartMarkerViewEntity
import ke.core.charts.ChartMarkerViewPopup
import ke.core.charts.LineChartMarkerView
import ke.core.charts.MultiLineChartEntity
import ke.core.charts.XAxisValueFormatter
import ke.core.utils.BaseUtils

object LineChartUtils {

    /**
     * Length in milliseconds of the animateX call that ends each drawing method.
     */
    private const val animDuration = 1500
    private const val lineWidth = 1f
    private const val circleRadius = 1.5f
    private const val circleHoleRadius = 0.8f
    /**
     * Mutable style settings held on the singleton, so a setter call changes every chart drawn
     * afterwards in the process until it is called again.
     */
    private var drawCircles = false
    private var drawFilled = false
    private var rotationAngle = 0f
    private const val gridLineWidth = 0.5f
    private const val textSize = 8f
    private val axisLineWidth = 1f
    private const val drawVerticalHighlightIndicator = false
    private const val drawHorizontalHighlightIndicator = false
    private var mode = LineDataSet.Mode.LINEAR
    private var lendForm = Legend.LegendForm.LINE
    private const val fillAlpha = 45//255以上则不透明
    private const val cubicIntensity = 0.2f //取值范围在0-1之间
    /**
     * Shared series list: each data method clears and refills it, and addLimitZone appends to it,
     * so it always belongs to the most recently drawn chart, whichever chart that was.
     */
    private var dataSets = arrayListOf<LineDataSet>()
    /**
     * Set to 0, 1 or 2 by setMinLineData, setLineData or setNormalLineData respectively, and
     * passed to LineChartMarkerView so the marker knows which kind of chart it serves.
     */
    private var type = 0
    /**
     * Left-axis top from the last data call; addLimitZone uses it as the height of its bands, so
     * it stays 0 until a data method has run.
     */
    private var ymax = 0f

    /**
     * LineChart
     *  曲线类型
     */
    fun setLineChartMode(chartMode: LineDataSet.Mode) {
        // Read only when a data method creates a new LineDataSet; sets reused from a chart's
        // existing data keep the mode they were built with.
        this.mode = chartMode
    }

    /**
     * LineChart
     * 是否填充.
     *
     */
    fun setLineChartDrawFilled(flag: Boolean) {
        // Like the mode, applied only to newly created sets, not to sets reused from the chart's
        // current data.
        this.drawFilled = flag
    }

    /**
     * LineChart
     * 是否绘制节点样式，圆、空心
     *
     */
    fun setLineChartDrawCircles(flag: Boolean) {
        // Applied only to newly created sets; the circle radius and hole radius constants matter
        // only when this is true.
        this.drawCircles = flag
    }

    /**
     * LineChart
     * 设置图例栏所支持的“embedded”形式
     *
     */
    fun setLineChartLendType(form: Legend.LegendForm) {
        // Read only by commonInitLineChart and only when its lendFlag is true, so it must be set
        // before that call.
        this.lendForm = form
    }

    /**
     * LineChart
     * 设置x 坐标 旋转角度
     *
     */
    fun setLineChartRotationAngle(angle: Float) {
        // Read only inside commonInitLineChart, so changing it after the chart was initialised has
        // no effect until commonInitLineChart runs again.
        this.rotationAngle = angle
    }

    /**
     * 给Y轴设置限制线
     */
    fun addYLimitLines(context: Context, lineChart: LineChart, limitData: FloatArray) {
        val leftAxis = lineChart.axisLeft
        // Clearing first makes each call a replacement rather than an addition: calling with [20f,
        // 80f] then [50f] leaves one line at 50, and an empty array just removes all lines.
        leftAxis.removeAllLimitLines()
        for (it: Float in limitData) {
            val llBpm = LimitLine(it)
            llBpm.lineColor = ContextCompat.getColor(context, R.color.limitLineColor)
            llBpm.lineWidth = lineWidth
            // Arguments are dash length 10, gap 10 and phase 0, giving evenly spaced dashes.
            llBpm.enableDashedLine(10f, 10f, 0f)
            leftAxis.addLimitLine(llBpm)
        }
        lineChart.invalidate()
    }

    /**
     * 给X轴设置限制线
     */
    fun addXLimitLines(context: Context, lineChart: LineChart, limitData: FloatArray) {
        val xAxis = lineChart.xAxis
        // Same pattern as addYLimitLines, but positions are x values on the bottom axis and any
        // earlier x limit lines are removed.
        xAxis.removeAllLimitLines()
        for (it: Float in limitData) {
            val llBpm = LimitLine(it)
            llBpm.lineColor = ContextCompat.getColor(context, R.color.limitLineColor)
            llBpm.lineWidth = lineWidth
            llBpm.enableDashedLine(10f, 10f, 0f)
            xAxis.addLimitLine(llBpm)
        }
        lineChart.invalidate()
    }

    /**
     * 通用的 图层初始化
     */
    fun commonInitLineChart(context: Context, lineChart: LineChart, lendFlag: Boolean) {
        // 禁用掉图表右下角的描述
        val description = lineChart.description
        // The touch and scale flags below leave taps working, so highlights, marker views and the
        // popup listener still respond, while scaling and pinch stay off.
        description.isEnabled = false

        // 启用触摸
        lineChart.setTouchEnabled(true)
        // 启用之后才能左右滑动
        lineChart.setDragEnabled(false)
        //  禁用掉x,y轴的缩放比例
        lineChart.setScaleEnabled(false)
        // 双指拉伸关闭
        lineChart.setPinchZoom(false)
        //  关闭表格背景色的绘制
        lineChart.setDrawGridBackground(false)
        //设置最大高亮距离
        lineChart.setMaxHighlightDistance(200f)
        // 没有数据时的文案
        lineChart.setNoDataText("")
        // The empty no-data text keeps the chart blank while data loads; noChartData later
        // replaces it, and the color set here applies to that message.
        lineChart.setNoDataTextColor(ContextCompat.getColor(context, R.color.noDataTextColor))
        lineChart.setExtraBottomOffset(5f)
        // x轴
        val xAxis = lineChart.xAxis
        // 画x轴时是否还要画跟其它轴相对应的网格线
        xAxis.setDrawGridLines(false)
        xAxis.textColor = ContextCompat.getColor(context, R.color.textColorPrimary)
        // The rotation is taken from the object-wide setting at this moment; later calls to
        // setLineChartRotationAngle do not reach this chart without another init.
        xAxis.labelRotationAngle = rotationAngle
        xAxis.textSize = textSize
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.axisLineColor = ContextCompat.getColor(context, R.color.gridLineColor)
        // X轴宽
        xAxis.axisLineWidth = axisLineWidth

        // y轴
        val yAxisLeft = lineChart.axisLeft
        // Only the left axis is used: every data method below sets min, max and label count on
        // axisLeft alone.
        val yAxisRight = lineChart.axisRight
        // 禁用右侧Y轴
        yAxisRight.isEnabled = false

        //YAxisLabelPosition: eg. Left 轴的label的位置
        yAxisLeft.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
        // 不绘制Y轴轴线
        yAxisLeft.setDrawAxisLine(false)
        // 画这条轴拖网格线 eg. 此时的Y轴
        yAxisLeft.setDrawGridLines(true)
        // 网格线使用虚线
        yAxisLeft.enableGridDashedLine(10f, 10f, 0f)
        yAxisLeft.gridLineWidth = gridLineWidth
        yAxisLeft.gridColor = ContextCompat.getColor(context, R.color.gridLineColor)
        // 轴标签文字的颜色
        yAxisLeft.textColor = ContextCompat.getColor(context, R.color.textColorPrimary)
        yAxisLeft.textSize = textSize
        // Placeholder range of 0 to 100 with six forced labels; each data method overwrites the
        // minimum, maximum and label count from its data.
        yAxisLeft.axisMinimum = 0f
        yAxisLeft.axisMaximum = 100f
        // 标签个数，强制使用该个数
        yAxisLeft.setLabelCount(6, true)

        // 图例
        val legend = lineChart.legend

        // With lendFlag false the legend is hidden entirely, and lendForm and the spacing values
        // are never applied.
        if (lendFlag) {
            // 图例栏中每个形式/标签对之间添加的空间(以像素为单位转换为dp)。
            legend.xEntrySpace = 10f
            //负责修改每个图例项之间的间距参数
            legend.yEntrySpace = 5f
            //启用或禁用这个“图例”的图例
            legend.isEnabled = true
            // 图例自动换行
            legend.isWordWrapEnabled = true
            // 设置或获取Form图标
            legend.form = lendForm
            // 图例图标大小
            legend.formSize = 10f
            // 图例文字大小
            legend.textSize = 8f
            // 设置或获取右侧字体颜色
            legend.textColor = ContextCompat.getColor(context, R.color.textColorPrimary)
            // 图例的垂直对齐方式
            legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
            // 图例的水平对齐方式
            legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
            // 计算图例大小时是否应该考虑换行符。如果是真，会有轻微的性能损失
            legend.isWordWrapEnabled = true
        } else {
            // A chart initialised without a legend stays without one; the data methods never touch
            // the legend.
            legend.isEnabled = false
        }

        //刷新
        lineChart.invalidate()

    }

    //=====================================================绘图========================================================================
    /**
     * 分钟 折线图
     *
     */
    fun setMinLineData(activity: Activity, lineChart: LineChart, entity: MultiLineChartEntity) {
        //图表类型
        type = 0
        // Clearing also drops a zone set appended by an earlier addLimitZone call, so zones must
        // be added again after every redraw.
        dataSets.clear()
        // The x axis is fixed to 0–24 here regardless of how many points arrive; see the x
        // calculation below for how points map onto it.
        val xAxis = lineChart.xAxis
        //不画x轴网格线
        xAxis.setDrawGridLines(false)
        //X轴最小值
        xAxis.axisMinimum = 0f
        //X轴最大值
        xAxis.axisMaximum = 24f
        //X轴坐标
        xAxis.setLabelCount(24, false)


        //多线
        val valueCount = entity.yData_2.size
        // Locals shadow the object's ymax field and start at 0, so the computed range always
        // includes zero: values 20..80 give max 80 and min 0, and a single -5 lowers min to -5.
        var ymax = 0.0
        var ymin = 0.0
        //循环多线
        for (j in 0 until valueCount) {
            val values = ArrayList<Entry>()
            val yData = entity.yData_2[j]
            val yData_2 = yData.data

            // An empty series still adds an empty set. noChartData is scheduled only when every
            // series is empty; its clear runs 100 ms later and blanks the chart.
            if (yData_2 == null || yData_2.size == 0) {
                if (entity.yData_2.all { (it.data?.size ?: 0) == 0 }) noChartData(activity, lineChart)
            } else {
                val len = yData_2.size
                for (i in 0 until len) {
                    val yd = yData_2[i]
                    // A null point yields no entry, but i still advances, so the later points keep
                    // their positions on the x axis.
                    if (yd == null) continue
                    val point = yd.toDouble()
                    val entry = Entry()
                    // Four points per axis unit: index 4 maps to x 1.0 and index 95 to 23.75, so
                    // 96 points fill the 0–24 axis; indices from 97 on lie past the axis maximum.
                    entry.x = i / 4F
                    entry.y = point.toFloat()
                    // The original value object is kept on the entry alongside its float y.
                    entry.setData(yd)
                    if (point > ymax) ymax = point
                    if (point < ymin) ymin = point
                    values.add(entry)
                }
            }

            //数据
            var set: LineDataSet? = null
            //初始化数组
            if (lineChart.data != null && lineChart.data.dataSetCount > j) {
                set = lineChart.data.getDataSetByIndex(j) as LineDataSet
                set.values = values
                set.label = yData.name
                //指示数据已经更改，需要再次重新绘制
                lineChart.data.notifyDataChanged()
                // 通知数据已经更改，需要再次重新绘制.
                lineChart.notifyDataSetChanged()
            } else { // 未初始化时
                // New sets take every style from the object-wide settings at the moment of the
                // call.
                set = LineDataSet(values, yData.name)
                //线方式
                set!!.mode = mode
                set.setCubicIntensity(cubicIntensity)
                //绘制小圆点
                set.setDrawCircles(drawCircles)
                // 填充线下区域
                set.setDrawFilled(drawFilled)
                //线宽
                set.lineWidth = lineWidth
                //圆的大小
                set.circleRadius = circleRadius
                //设置空心的大小
                set.circleHoleRadius = circleHoleRadius
                // 小圆点颜色
                set.setCircleColor(BaseUtils.lineColors!![j % 18])
                // 设置点击图标时的高亮线的颜色。默认灰色
                set.highLightColor = ContextCompat.getColor(activity, R.color.black_65p)
                // 设置点击图标时的高亮线的宽度(以dp为单位，乘以屏幕密度)，默认0.5dp
                set.highlightLineWidth = 1f
                //线颜色
                set.setColor(BaseUtils.lineColors!![j % 18])
                //填充颜色
                set.fillColor = BaseUtils.lineColors!![j % 18]
                //设置透明度
                set.fillAlpha = fillAlpha
                //绘制垂直高亮线
                set.setDrawVerticalHighlightIndicator(true)
                //是否禁用水平提示线
                set.setDrawHorizontalHighlightIndicator(drawHorizontalHighlightIndicator)
            }

            // Empty series still add a set here, so dataSets.size counts series, not series with
            // points.
            dataSets.add(set)
        }
        // The result is used as [axis max, axis min, label step].
        val yds = ChartAxisUtil.gfGetMaxMin(ymax, ymin, false)
        //根据计算得到的y坐标，设置属性
        val ll = lineChart.axisLeft
        ll.axisMinimum = yds[1].toFloat()
        ll.axisMaximum = yds[0].toFloat()
        // With yds = [100, 0, 20], (100 - 0) / 20 gives 5 intervals, so six labels are forced
        // including both ends; a step that does not divide the range truncates through toInt.
        val labelCount = ((yds[0] - yds[1]) / yds[2]).toInt()
        lineChart.axisLeft.setLabelCount(labelCount + 1, true)
        // Writes the field rather than the local of the same name; this is the value addLimitZone
        // later uses as its band height.
        this.ymax = yds[0].toFloat()
        // Above 15 series a popup lists every series at the tapped x instead of the single marker
        // view. That branch turns marker drawing off.
        if (dataSets.size > 15) {
            lineChart.setDrawMarkers(false)
            // 点击图表上一个值的回调
            lineChart.onChartValueSelectedListener = object : OnChartValueSelectedListener {
                override fun onValueSelected(e: Entry?, h: Highlight?) {
                    // The tapped x is matched against every entry of every set, so the popup can
                    // list points from series other than the one that was hit.
                    val selYVal = e!!.x
                    val dataSetData = lineChart.lineData
                    val markerData = arrayListOf<ChartMarkerViewEntity>()
                    val xAxis = lineChart.xAxis
                    val maxX = xAxis.axisMaximum
                    val len = dataSetData.dataSetCount
                    for (i in 0 until len) { // 数据集合循环
                        val lineDataSet = dataSetData.getDataSetByIndex(i) as LineDataSet
                        if (lineDataSet.values == null) continue
                        if (lineDataSet.values.size <= 0) continue
                        val values = lineDataSet.values
                        for (value in values) {
                            val x = value.x // 获取x
                            val y = value.y //获取y
                            // Exact float comparison: only series holding an entry at precisely
                            // this x are listed, and series with no point there, such as those
                            // with a null at that index, are left out.
                            if (x == selYVal) {
                                val markerViewEntity = ChartMarkerViewEntity()
                                markerViewEntity.name = lineDataSet.label
                                markerViewEntity.value = BaseUtils.getDF2DotString(y.toDouble())
                                markerData.add(markerViewEntity)
                            }
                        }
                    }
                    //自定义显示布局
                    val popup = ChartMarkerViewPopup(activity, e.x, markerData, maxX.toInt(), 0, null)

                    // Measuring with UNSPECIFIED gives the popup content its natural size, which
                    // the placement below needs before the popup is shown.
                    popup.contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

                    // wind width
                    val windowWidth = lineChart.width

                    // A negative offset equal to the chart height lifts the drop-down from below
                    // the chart up to its top edge.
                    val yOffset = -lineChart.height
                    // 展示在点击的地方
                    val xOffset = h!!.xPx
                    val width = popup.contentView.measuredWidth
                    // A popup taller than the chart minus 10 px is cut to the chart height minus
                    // 50 px, so it stays within the chart's vertical span.
                    if (popup.contentView.measuredHeight > lineChart.height - 10) {
                        popup.height = lineChart.height - 50
                    }
                    // Flip rule: with the chart 1000 px wide and the popup 300 px, a tap at 800
                    // exceeds 700, so the popup opens at 800 - 300 - 10 = 490, left of the tap; a
                    // tap at 200 opens it at 210.
                    val targetX = Math.ceil(xOffset.toDouble()).toInt()
                    if (targetX > windowWidth - width) {
                        val offset = targetX - width
                        popup.showAsDropDown(lineChart, offset - 10, yOffset)
                    } else {
                        val offset = targetX
                        popup.showAsDropDown(lineChart, offset + 10, yOffset)
                    }
                }

                override fun onNothingSelected() {

                }
            }
        } else if (dataSets.size > 0) {
            // Removing the listener stops a popup listener left by an earlier call with more than
            // 15 series from firing alongside the marker view.
            lineChart.onChartValueSelectedListener = null
            val lineChartMarkerViewYear = LineChartMarkerView(activity, lineChart, type, "时", null)
            lineChartMarkerViewYear.setChartView(lineChart)
            lineChart.setMarkerView(lineChartMarkerViewYear)
            lineChart.setDrawMarkers(true)
        } else {
            // No series at all: both markers and the popup listener stay off, but the listener
            // from a previous call is not cleared in this branch.
            lineChart.setDrawMarkers(false)
        }

        //创建图表数据对象
        val data = LineData()

        // A fresh LineData is built every time, even when sets were reused, and assigning it
        // replaces whatever the chart held before.
        for (datum in dataSets)
            data.addDataSet(datum)

        // 设置值的文本大小
        data.setValueTextSize(9f)
        //是否绘制值
        data.setDrawValues(false)
        lineChart.data = data
        // The animation replays on every data call, including redraws that only reused existing
        // sets.
        lineChart.animateX(animDuration)
    }


    /**
     *
     * @param activity
     * @param lineChart
     * @param entity 实体类
     *
     */
    fun setLineData(activity: Activity, lineChart: LineChart, entity: MultiLineChartEntity) {
        //图表类型
        type = 1
        dataSets.clear()
        // Axis bounds come from the first and last entries of xData_2, so the list must be
        // non-empty (first() throws on an empty list) and ordered if the axis is to run low to
        // high.
        val xAxis = lineChart.xAxis

        //不画x轴网格线
        xAxis.setDrawGridLines(false)
        //X轴最小值
        xAxis.axisMinimum = entity.xData_2.first().toFloat()
        //X轴最大值
        xAxis.axisMaximum = entity.xData_2.last().toFloat()
        //X轴坐标
        xAxis.setLabelCount(entity.xData_2.size - 1, false)

        //多线
        val valueCount = entity.yData_2.size
        // Same zero-anchored range as in setMinLineData: the local extremes start at 0, so the y
        // axis always spans zero.
        var ymax = 0.0
        var ymin = 0.0
        //循环多线
        for (j in 0 until valueCount) {
            val values = ArrayList<Entry>()
            val yData = entity.yData_2[j]
            val yData_2 = yData.data

            if (yData_2 == null || yData_2.size == 0) {
                // When every series is empty, this line runs once per series, so three empty
                // series post three delayed clears; the method still goes on to assign data and
                // animate before they run.
                if (entity.yData_2.all { (it.data?.size ?: 0) == 0 }) noChartData(activity, lineChart)
            } else {
                val len = yData_2.size
                for (i in 0 until len) {
                    val yd = yData_2[i]
                    if (yd == null) continue
                    val point = yd.toDouble()
                    val entry = Entry()
                    // Each x value is parsed from the matching xData_2 element, which must be a
                    // numeric String ("5" gives 5f), and the list must be at least as long as this
                    // series or the index fails.
                    entry.x = (entity.xData_2[i] as String).toFloat()
                    entry.y = point.toFloat()
                    entry.setData(yd)
                    if (point > ymax) {
                        ymax = point
                    }
                    if (point < ymin) {
                        ymin = point
                    }
                    values.add(entry)
                }
            }

            //数据
            var set: LineDataSet? = null
            //初始化数组
            if (lineChart.data != null && lineChart.data.dataSetCount > j) {
                // Reuse keeps the old styling, as in setMinLineData; only values and label are
                // replaced.
                set = lineChart.data.getDataSetByIndex(j) as LineDataSet
                set.values = values
                set.label = yData.name
                //指示数据已经更改，需要再次重新绘制
                lineChart.data.notifyDataChanged()
                // 通知数据已经更改，需要再次重新绘制.
                lineChart.notifyDataSetChanged()
            } else { // 未初始化时
                set = LineDataSet(values, yData.name)
                //线方式
                set!!.mode = mode
                set.setCubicIntensity(cubicIntensity)
                //绘制小圆点
                set.setDrawCircles(drawCircles)
                // 填充线下区域
                set.setDrawFilled(drawFilled)
                //线宽
                set.lineWidth = lineWidth
                //圆的大小
                set.circleRadius = circleRadius
                //设置空心的大小
                set.circleHoleRadius = circleHoleRadius
                // 小圆点颜色
                set.setCircleColor(BaseUtils.lineColors!![j % 18])
                // 设置点击图标时的高亮线的颜色。默认灰色
                set.highLightColor = ContextCompat.getColor(activity, R.color.black_65p)
                // 设置点击图标时的高亮线的宽度(以dp为单位，乘以屏幕密度)，默认0.5dp
                set.highlightLineWidth = 1f
                //线颜色
                set.setColor(BaseUtils.lineColors!![j % 18])
                //填充颜色
                set.fillColor = BaseUtils.lineColors!![j % 18]
                //设置透明度
                set.fillAlpha = fillAlpha
                //绘制垂直高亮线
                set.setDrawVerticalHighlightIndicator(true)
                //是否禁用水平提示线
                set.setDrawHorizontalHighlightIndicator(drawHorizontalHighlightIndicator)
            }

            dataSets.add(set)
        }
        // Same [max, min, step] layout as in setMinLineData.
        val yds = ChartAxisUtil.gfGetMaxMin(ymax, ymin, false)
        //根据计算得到的y坐标，设置属性
        val ll = lineChart.axisLeft
        ll.axisMinimum = yds[1].toFloat()
        ll.axisMaximum = yds[0].toFloat()
        val labelCount = ((yds[0] - yds[1]) / yds[2]).toInt()
        lineChart.axisLeft.setLabelCount(labelCount + 1, true)
        this.ymax = yds[0].toFloat()
        // Same threshold as setMinLineData; here the popup is told chart type 1 and given no x
        // labels.
        if (dataSets.size > 15) {
            lineChart.setDrawMarkers(false)
            // 点击图表上一个值的回调
            lineChart.onChartValueSelectedListener = object : OnChartValueSelectedListener {
                override fun onValueSelected(e: Entry?, h: Highlight?) {
                    val selYVal = e!!.x
                    val dataSetData = lineChart.lineData
                    val markerData = arrayListOf<ChartMarkerViewEntity>()
                    val xAxis = lineChart.xAxis
                    val maxX = xAxis.axisMaximum
                    val len = dataSetData.dataSetCount
                    for (i in 0 until len) {
                        val lineDataSet = dataSetData.getDataSetByIndex(i) as LineDataSet
                        if (lineDataSet.values == null) continue
                        if (lineDataSet.values.size <= 0) continue
                        val values = lineDataSet.values
                        for (value in values) {
                            val x = value.x
                            val y = value.y
                            if (x == selYVal) {
                                val markerViewEntity = ChartMarkerViewEntity()
                                markerViewEntity.name = lineDataSet.label
                                markerViewEntity.value = BaseUtils.getDF2DotString(y.toDouble())
                                markerData.add(markerViewEntity)
                            }
                        }
                    }
                    //自定义显示布局
                    val popup = ChartMarkerViewPopup(activity, e.x, markerData, maxX.toInt(), 1, null)
                    // Measured before placement, as in setMinLineData; the flip and height rules
                    // below are the same.
                    popup.contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

                    // wind width
                    val windowWidth = lineChart.width

                    val yOffset = -lineChart.height
                    // 展示在点击的地方
                    val xOffset = h!!.xPx

                    val width = popup.contentView.measuredWidth
                    if (popup.contentView.measuredHeight > lineChart.height - 10) {
                        popup.height = lineChart.height - 50
                    }
                    val targetX = Math.ceil(xOffset.toDouble()).toInt()
                    if (targetX > windowWidth - width) {
                        val offset = targetX - width
                        popup.showAsDropDown(lineChart, offset - 10, yOffset)
                    } else {
                        val offset = targetX
                        popup.showAsDropDown(lineChart, offset + 10, yOffset)
                    }

                }

                override fun onNothingSelected() {}
            }
        } else if (dataSets.size > 0) {
            // The previous popup listener is removed before the single marker view takes over.
            lineChart.onChartValueSelectedListener = null
            // The label passed to the marker depends on the axis span: an axis ending at 31 takes
            // the first branch, while one ending at 12 takes the second.
            if (xAxis.axisMaximum > 13f) {
                val lineChartMarkerViewYear = LineChartMarkerView(activity, lineChart, type, "日", null)
                lineChartMarkerViewYear.setChartView(lineChart)
                lineChart.setMarkerView(lineChartMarkerViewYear)
            } else {
                val lineChartMarkerView = LineChartMarkerView(activity, lineChart, type, "月", null)
                lineChartMarkerView.setChartView(lineChart)
                lineChart.setMarkerView(lineChartMarkerView)
            }
            lineChart.setDrawMarkers(true)
        } else {
            lineChart.setDrawMarkers(false)
        }

        //创建图表数据对象
        val data = LineData()

        for (datum in dataSets)
            data.addDataSet(datum)

        // 设置值的文本大小
        data.setValueTextSize(9f)
        //是否绘制值
        data.setDrawValues(false)

        // Like the other data methods, this replaces the chart's data with a fresh LineData built
        // from dataSets.
        lineChart.data = data
        lineChart.animateX(animDuration)
    }

    /**
     * 普通折线图
     *
     */
    fun setNormalLineData(activity: Activity, lineChart: LineChart, entity: MultiLineChartEntity, dataUnit: String) {
        //图表类型
        type = 2
        //数据集
        dataSets.clear()
        // Unlike the other two data methods, no x minimum or maximum is set here.
        val xAxis = lineChart.xAxis
        //x轴标签：数据加单位
        val xData = entity.xData!!
        // Each label is the raw x value with dataUnit appended, e.g. "3" with unit "u" becomes
        // "3u"; xData must be non-null or the !! throws.
        val xAxisValues = Array(xData.size) { i -> xData[i] + dataUnit }
        //为每一个点设置值
        val formatter = XAxisValueFormatter(xAxisValues)
        //设置x坐标值
        xAxis.valueFormatter = formatter
        //不画x轴网格线
        xAxis.setDrawGridLines(false)
        // The label count is taken from xData_2, not from the xData list the labels are built
        // from.
        xAxis.setLabelCount(entity.xData_2.size - 1, false)
        //多线
        val valueCount = entity.yData_2.size
        var ymax = 0.0
        var ymin = 0.0
        //循环多线
        for (j in 0 until valueCount) {
            val values = ArrayList<Entry>()
            val yData = entity.yData_2[j]
            val yData_2 = yData.data

            if (yData_2 == null || yData_2.size == 0) {
                if (entity.yData_2.all { (it.data?.size ?: 0) == 0 }) noChartData(activity, lineChart)
            } else {
                val len = yData_2.size
                for (i in 0 until len) {
                    val yd = yData_2[i]
                    if (yd == null) continue
                    val point = yd.toDouble()
                    val entry = Entry()
                    // The index itself is the x value, so the formatter maps x = i back to
                    // xAxisValues[i].
                    entry.x = i.toFloat()
                    entry.y = point.toFloat()
                    entry.setData(yd)
                    if (point > ymax) {
                        ymax = point
                    }
                    if (point < ymin) {
                        ymin = point
                    }
                    values.add(entry)
                }
            }

            //数据
            var set: LineDataSet? = null
            //初始化数组
            if (lineChart.data != null && lineChart.data.dataSetCount > j) {
                // As in the other data methods, a reused set keeps its earlier styling.
                set = lineChart.data.getDataSetByIndex(j) as LineDataSet
                set.values = values
                set.label = yData.name
                //指示数据已经更改，需要再次重新绘制
                lineChart.data.notifyDataChanged()
                //通知数据已经更改，需要再次重新绘制.
                lineChart.notifyDataSetChanged()
            } else { // 未初始化时
                set = LineDataSet(values, yData.name)
                //线方式
                set!!.mode = mode
                set.setCubicIntensity(cubicIntensity)
                //绘制小圆点
                set.setDrawCircles(drawCircles)
                // 填充线下区域
                set.setDrawFilled(drawFilled)
                //线宽
                set.lineWidth = lineWidth
                //圆的大小
                set.circleRadius = circleRadius
                //设置空心的大小
                set.circleHoleRadius = circleHoleRadius
                // 小圆点颜色
                set.setCircleColor(BaseUtils.lineColors!![j % 18])
                // 设置点击图标时的高亮线的颜色。默认灰色
                set.highLightColor = ContextCompat.getColor(activity, R.color.black_65p)
                // 设置点击图标时的高亮线的宽度(以dp为单位，乘以屏幕密度)，默认0.5dp
                set.highlightLineWidth = 1f
                //线颜色
                set.setColor(BaseUtils.lineColors!![j % 18])
                //填充颜色
                set.fillColor = BaseUtils.lineColors!![j % 18]
                //设置透明度
                set.fillAlpha = fillAlpha
                //绘制垂直高亮线
                set.setDrawVerticalHighlightIndicator(true)
                //是否禁用水平提示线
                set.setDrawHorizontalHighlightIndicator(drawHorizontalHighlightIndicator)
            }

            dataSets.add(set)
        }
        // Same [max, min, step] handling as the other data methods.
        val yds = ChartAxisUtil.gfGetMaxMin(ymax, ymin, false)
        //根据计算得到的y坐标，设置属性
        val ll = lineChart.axisLeft
        ll.axisMinimum = yds[1].toFloat()
        ll.axisMaximum = yds[0].toFloat()
        val labelCount = ((yds[0] - yds[1]) / yds[2]).toInt()
        lineChart.axisLeft.setLabelCount(labelCount + 1, true)
        this.ymax = yds[0].toFloat()
        // Same 15-series threshold; here the popup receives chart type 2 and the label array, so
        // it can show the text label for the tapped index.
        if (dataSets.size > 15) {
            lineChart.setDrawMarkers(false)
            // 点击图表上一个值的回调
            lineChart.onChartValueSelectedListener = object : OnChartValueSelectedListener {
                override fun onValueSelected(e: Entry?, h: Highlight?) {
                    val selYVal = e!!.x
                    val dataSetData = lineChart.lineData
                    val markerData = arrayListOf<ChartMarkerViewEntity>()
                    //获取x轴的最大坐标
                    val xAxis = lineChart.xAxis
                    val maxX = xAxis.axisMaximum
                    val len = dataSetData.dataSetCount
                    for (i in 0 until len) {
                        val lineDataSet = dataSetData.getDataSetByIndex(i) as LineDataSet
                        if (lineDataSet.values == null) {
                            continue
                        }
                        if (lineDataSet.values.size <= 0) {
                            continue
                        }
                        val values = lineDataSet.values
                        for (value in values) {
                            val x = value.x // 获取x
                            val y = value.y //获取y
                            if (x == selYVal) {
                                val markerViewEntity = ChartMarkerViewEntity()
                                markerViewEntity.name = lineDataSet.label
                                markerViewEntity.value = BaseUtils.getDF2DotString(y.toDouble())
                                markerData.add(markerViewEntity)
                            }
                        }
                    }
                    //自定义显示布局
                    val popup = ChartMarkerViewPopup(activity, e.x, markerData, maxX.toInt(), 2, xAxisValues)
                    // Placement below repeats the height clamp and right-edge flip of
                    // setMinLineData.
                    popup.contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

                    // wind width
                    val windowWidth = lineChart.width

                    val yOffset = -lineChart.height
                    // 展示在点击的地方
                    val xOffset = h!!.xPx

                    val width = popup.contentView.measuredWidth
                    if (popup.contentView.measuredHeight > lineChart.height - 10) {
                        popup.height = lineChart.height - 50
                    }
                    val targetX = Math.ceil(xOffset.toDouble()).toInt()
                    if (targetX > windowWidth - width) {
                        val offset = targetX - width
                        popup.showAsDropDown(lineChart, offset - 10, yOffset)
                    } else {
                        val offset = targetX
                        popup.showAsDropDown(lineChart, offset + 10, yOffset)
                    }


                }

                override fun onNothingSelected() {


                }
            }
        } else if (dataSets.size > 0) {
            lineChart.onChartValueSelectedListener = null
            // The marker receives dataUnit and the same label array the axis formatter uses, so
            // both show the same text for an index.
            val lineChartMarkerView = LineChartMarkerView(activity, lineChart, type, dataUnit, xAxisValues)
            lineChartMarkerView.setChartView(lineChart)
            lineChart.setMarkerView(lineChartMarkerView)
            lineChart.setDrawMarkers(true)
        } else {
            lineChart.setDrawMarkers(false)
        }

        //创建图表数据对象
        val data = LineData()

        for (datum in dataSets)
            data.addDataSet(datum)

        // 设置值的文本大小
        data.setValueTextSize(9f)
        //是否绘制值
        data.setDrawValues(false)
        lineChart.data = data
        lineChart.animateX(animDuration)
    }


    /*
    * 设置限制区域
    * ---------------------------
    * */
    fun addLimitZone(activity: Activity, lineChart: LineChart, xStartList: ArrayList<Int>, xEndList: ArrayList<Int>, size: Int) {

        // Builds one stepped series with an entry per x index: ymax inside a zone, 0 outside. Run
        // it only after a data method, which supplies ymax and the series list it joins.
        val values = ArrayList<Entry>()
        var sumCount = 0
        // xEndList must be at least as long as xStartList; each pair i forms one zone.
        for (i in xStartList.indices) {
            // Zones are shifted down: start loses 1 and end loses 2, so xStart 3 and xEnd 6 cover
            // indices 2 through 4.
            val start = xStartList[i] - 1
            val end = xEndList[i] - 2
            var count = end
            // Only the last zone extends the run to size. For start [3], end [6], size 10, indices
            // 0–9 are produced, with 2–4 at ymax; an earlier zone stops just after its own end.
            if (i == (xStartList.size - 1) && count < size) {
                count = size
            } else {
                count += 1
            }
            // sumCount carries on from the previous zone, so with starts [2, 6], ends [4, 9] and
            // size 10, the first pass fills indices 0–2 (1–2 high) and the second fills 3–9 (5–7
            // high).
            for (j in sumCount until count) {
                if (start <= j && end >= j) {
                    val intervalEntry = Entry(j.toFloat(), ymax)
                    values.add(intervalEntry)
                } else {
                    val intervalEntry = Entry(j.toFloat(), 0f)
                    values.add(intervalEntry)
                }
            }
            // The next zone starts where this one stopped, so no index gets two entries.
            sumCount = count
        }

        //数据
        val set = LineDataSet(values, "")
        //线方式
        set.mode = LineDataSet.Mode.STEPPED
        // The stepped mode with fill turns each run of ymax entries into a flat shaded block
        // instead of a slope.
        set.setCubicIntensity(cubicIntensity)
        //绘制小圆点
        set.setDrawCircles(false)
        // 填充线下区域
        set.setDrawFilled(true)
        //线宽
        set.lineWidth = lineWidth
        //圆的大小
        set.circleRadius = circleRadius
        //设置空心的大小
        set.circleHoleRadius = circleHoleRadius
        // 设置点击图标时的高亮线的颜色。默认灰色
        set.highLightColor = ContextCompat.getColor(activity, R.color.transparent)
        // 设置点击图标时的高亮线的宽度(以dp为单位，乘以屏幕密度)，默认0.5dp
        set.highlightLineWidth = 1f
        //线颜色
        set.color = ContextCompat.getColor(activity, R.color.limitLineColor)
        //填充颜色
        set.fillColor = ContextCompat.getColor(activity, R.color.limitLineColor)
        //设置透明度
        set.fillAlpha = fillAlpha
        //绘制垂直高亮线
        set.setDrawVerticalHighlightIndicator(true)
        //是否禁用水平提示线
        set.setDrawHorizontalHighlightIndicator(drawHorizontalHighlightIndicator)
        //禁用高亮
        set.isHighlightEnabled = false

        //添加数据，并制图
        dataSets.add(set)
        //创建图表数据对象
        val data = LineData()
        // The existing series and the new zone set are put into a fresh LineData; calling this
        // twice without a redraw appends a second zone set.
        val len = dataSets.size

        for (i in 0 until len) {
            data.addDataSet(dataSets[i])
        }
        // 设置值的文本大小
        data.setValueTextSize(9f)
        //是否绘制值
        data.setDrawValues(false)
        // Replaces the chart's data and animates again, so the series redraw together with the
        // zones.
        lineChart.data = data
        lineChart.animateX(animDuration)
    }

    /**
     * Shows the no-data message after a short delay, so it overrides data the calling method
     * assigns in the same pass.
     */
    fun noChartData(context: Context, lineChart: LineChart) {
        // The no-argument Handler binds to the current thread's Looper, so this must be called
        // from a thread that has one, such as the main thread.
        val handler = Handler()
        // The 100 ms delay lets the calling data method finish assigning data first; clear() then
        // removes it, leaving the no-data text.
        handler.postDelayed(Runnable {
            //刷新
            lineChart.clear()
            // Replaces the empty text set in commonInitLineChart with the string resource, which
            // stays on this chart for later empty states.
            lineChart.setNoDataText(context.getString(R.string.no_data))
            lineChart.invalidate()
        }, 100)
    }
}
