/*
 * Marker popup for a bar chart, drawn by the chart library when a bar is highlighted. In stacked
 * mode, refreshContent writes the x position as the title and freshView lists each stacked value
 * of the bar at that x across all data sets, with its stack label and a palette color. Otherwise
 * only the y value is shown. getOffset centers the marker above the touched point.
 */
package ke.core.charts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import ke.core.R;
import ke.core.utils.BaseUtils;

/**
 * 柱状图点击弹出的View
 */
@SuppressLint("ViewConstructor")
public class BarChartMarkerView extends MarkerView {

    private LinearLayout linearLayout;
    private TextView valueTv;
    private String dUnit;
    private String[] xString;
    private LayoutInflater inflater;

    // 图表
    private BarChart bar;

    /**
     * true selects the stacked listing; false shows only the raw y value.
     */
    private boolean barFlag;

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param bar     图表
     * @param barFlag 是否显示各柱子的堆叠数据
     * @param dUnit   x轴单位
     * @param xString x轴标签
     */
    public BarChartMarkerView(Context context, BarChart bar, boolean barFlag, String dUnit,
                              String[] xString) {
        super(context, R.layout.barchart_marker_view);
        valueTv = findViewById(R.id.barchart_marker_view_value_tv);
        linearLayout = findViewById(R.id.barchart_marker_view_ll);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.bar = bar;
        this.barFlag = barFlag;
        this.dUnit = dUnit;
        // A null xString leaves the field null, which makes refreshContent fall back to the
        // numeric x plus dUnit.
        if (xString != null)
            this.xString = xString;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        if (barFlag) {
            float value = e.getX(); // 柱子x轴的时间

            // 遍历所有的柱子找到对应柱子的数据 显示
            freshView(bar.getBarData(), value);
            // Example: x 5.0 shows xString[5] when labels are given, so the array needs an item at
            // that index; without labels it shows "5" followed by dUnit, such as "5月".
            if (xString != null)
                valueTv.setText(xString[(int) value]);
            else
                valueTv.setText((int) value + dUnit);
        } else {
            String val = String.valueOf(e.getY()); // 柱子Y轴值
            valueTv.setText(val);
        }
        // The library's refreshContent re-measures the marker, so it runs after the texts are set.
        super.refreshContent(e, highlight);
    }

    /**
     * 获取显示参数
     *
     * @param data 要显示的数据
     * @param value 数值
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void freshView(BarData data, float value) {
        // Rows from the previous highlight are cleared first, so only the current bar's values
        // remain.
        linearLayout.removeAllViews();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            BarDataSet barDataSet = (BarDataSet) data.getDataSetByIndex(i);
            if (barDataSet.getValues() != null && barDataSet.getValues().size() > 0) {
                for (int j = 0; j < barDataSet.getValues().size(); j++) {
                    // Entries are matched to the highlighted x by exact float equality.
                    if (((BarEntry) barDataSet.getValues().get(j)).getX() == value) {
                        float[] vals = ((BarEntry) barDataSet.getValues().get(j)).getYVals();
                        String[] stackLables = barDataSet.getStackLabels();
                        // One row per stacked value. For example, yVals {1.5, 2.0} with stack
                        // labels {"A","B"} give rows A and B, with values formatted by
                        // getDF2DotString and colored lineColors[0] and lineColors[1]. Stack
                        // labels and lineColors need at least as many items as yVals.
                        for (int n = 0; n < vals.length; n++) {
                            View view = inflater.inflate(R.layout.item_marker_view, null);
                            ViewHold holder = new ViewHold();
                            holder.name = view.findViewById(R.id.tvName);
                            holder.content = view.findViewById(R.id.tvContent);

                            holder.name.setText(stackLables[n]);
                            holder.content.setText(BaseUtils.getDF2DotString(vals[n]));
                            holder.name.setTextColor(BaseUtils.lineColors[n]);
                            holder.content.setTextColor(BaseUtils.lineColors[n]);

                            linearLayout.addView(view);

                        }
                    }
                }
            }
        }
    }

    @Override
    public MPPointF getOffset() {
        // Moves the marker half its width left and its full height up, so it sits centered above
        // the point.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }

    class ViewHold {
        TextView name;
        TextView content;
    }
}
