/*
 * Marker popup for a combined chart. It fills its content only for highlights whose data index is
 * 1, which it treats as the bar data, and hides the total block for any other data index. For bar
 * highlights it follows the plain bar marker's rules: in stacked mode the title comes from xString
 * or the number plus dUnit, and freshView lists each stacked value of the bar at that x; otherwise
 * only the y value is shown. getOffset places the marker centered above the point.
 */
package ke.core.charts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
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
 * 表的点击弹出的View信息
 */
@SuppressLint("ViewConstructor")
public class CombinedChartMarkerView extends MarkerView {

    private LinearLayout linearLayout;
    private TextView valueTv;
    private String dUnit;
    private String[] xString;
    private LayoutInflater inflater;
    private CombinedChart bar;
    private boolean barFlag;
    private LinearLayout totalLinearLayout;

    /**
     *
     * @param context 上下文
     * @param bar 图表
     * @param barFlag 是否显示各柱子的堆叠数据
     * @param dUnit x轴单位
     * @param xString x轴标签
     */
    public CombinedChartMarkerView(Context context, CombinedChart bar, boolean barFlag, String dUnit, String[] xString) {
        super(context, R.layout.barchart_marker_view);
        // The total block comes from the same barchart_marker_view layout and is switched between
        // VISIBLE and GONE on each highlight.
        totalLinearLayout = (LinearLayout) findViewById(R.id.barchart_marker_view_total_ll);
        valueTv = (TextView) findViewById(R.id.barchart_marker_view_value_tv);
        linearLayout = (LinearLayout) findViewById(R.id.barchart_marker_view_ll);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.bar = bar;
        this.barFlag = barFlag;
        this.dUnit = dUnit;
        // A null xString keeps the numeric title followed by dUnit.
        if (xString != null)
            this.xString = xString;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Any index other than 1 sets the total block to GONE and leaves the texts from the
        // previous highlight unchanged.
        if (highlight.getDataIndex() == 1) {	// 专门显示BarChart
            totalLinearLayout.setVisibility(View.VISIBLE);
            if (barFlag) {
                float i = e.getX();

                // getBarData supplies only the bar part of the combined data, so freshView matches
                // bars only.
                freshView(bar.getBarData(), i);
                if (xString != null)
                    valueTv.setText(xString[(int) i]);
                else
                    valueTv.setText((int) i + dUnit);
            } else {
                String val = String.valueOf(e.getY());
                valueTv.setText(val);
            }
        }else{
            totalLinearLayout.setVisibility(View.GONE);
        }
        // Runs in both branches, so the library re-measures the marker after its visibility
        // changes.
        super.refreshContent(e, highlight);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void freshView(BarData data, float value) {
        // Clears old rows. Entries match by exact x, and each stacked yVal gets a row labelled
        // stackLables[n] and colored lineColors[n], so both arrays need as many items as yVals.
        linearLayout.removeAllViews();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            BarDataSet barDataSet = (BarDataSet) data.getDataSetByIndex(i);
            if (barDataSet.getValues() != null && barDataSet.getValues().size() > 0) {
                for (int j = 0; j < barDataSet.getValues().size(); j++) {
                    if (((BarEntry) barDataSet.getValues().get(j)).getX() == value) {
                        float[] vals = ((BarEntry) barDataSet.getValues().get(j)).getYVals();
                        String[] stackLables = barDataSet.getStackLabels();
                        for (int n = 0; n < vals.length; n++) {
                            View view = inflater.inflate(R.layout.item_marker_view,null);
                            ViewHold holder = new ViewHold();
                            holder.name = (TextView) view.findViewById(R.id.tvName);
                            holder.content = (TextView) view.findViewById(R.id.tvContent);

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
        // Centers the marker horizontally and raises it by its full height above the point.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }

    class ViewHold {
        TextView name;
        TextView content;
    }
}
