/*
 * Shows a popup for a highlighted radar chart point. When barFlag is set, refreshContent treats
 * the entry's x as a category index. It then rebuilds one row per data set whose entries have that
 * x, coloured by data set position, and titles the popup with the matching xString label or with
 * the index plus the unit. Otherwise it shows only the entry's y value. getOffset places the popup
 * above the point.
 */
package ke.core.charts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import ke.core.R;
import ke.core.utils.BaseUtils;

public class RadarChartMarkerView extends MarkerView {

    private TextView valueTv;
    private LinearLayout linearLayout;
    private LayoutInflater inflater;
    private RadarChart bar;
    /**
     * Chooses between the per-index detail rows and a bare y-value display.
     */
    private boolean barFlag;
    private String dUnit;
    private String[] xString;

    public RadarChartMarkerView(Context context, RadarChart bar, boolean barFlag, String dUnit, String[] xString) {
        super(context, R.layout.radarchart_marker_view);
        // 用来加载xml中的布局
        valueTv = findViewById(R.id.radarchart_marker_view_value_tv);
        linearLayout=findViewById(R.id.radarchart_marker_view_ll);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.bar = bar;
        this.barFlag = barFlag;
        this.dUnit = dUnit;
        // A null array leaves xString null, and refreshContent then falls back to showing the
        // index followed by dUnit.
        if (xString != null) {
            this.xString = xString;
        }
    }

    // 这里可以自定义显示View的位置和内容
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        if (barFlag) {
            // The cast to int truncates, so an x of 2.0 selects xString[2] and rows for entries
            // whose x equals 2.0.
            float index = e.getX();
            freshView((RadarData) bar.getData(), index);
            if (xString != null) {
                valueTv.setText(xString[(int) index]);
            } else {
                valueTv.setText(((int) index) + dUnit);
            }
        } else {
            float index = e.getY();
            valueTv.setText(String.valueOf(index));
        }
        // 必须调用方法，不要少了
        super.refreshContent(e, highlight);
    }

    private void freshView(RadarData data, float index) {
        // Clears the rows from the previous highlight so only the current index is listed.
        linearLayout.removeAllViews();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            RadarDataSet ds = (RadarDataSet) data.getDataSetByIndex(i);
            if (ds.getValues() != null && ds.getValues().size() > 0) {
                for (int j = 0; j < ds.getValues().size(); j++) {
                    float value = ds.getValues().get(j).getValue();
                    String name = ds.getLabel();
                    // Uses an exact float comparison, so only entries whose x equals index produce
                    // a row.
                    if (((RadarEntry)ds.getValues().get(j)).getX() == index) {
                        View view = inflater.inflate(R.layout.item_marker_view, null);
                        ViewHold viewHold = new ViewHold();
                        viewHold.name = view.findViewById(R.id.tvName);
                        viewHold.content = view.findViewById(R.id.tvContent);
                        viewHold.name.setText(name);
                        viewHold.content.setText(BaseUtils.getDF2DotString(value));
                        // Picks the colour by data set position i, so lineColors needs at least as
                        // many entries as the chart has data sets.
                        viewHold.name.setTextColor(BaseUtils.lineColors[i]);
                        viewHold.content.setTextColor(BaseUtils.lineColors[i]);
                        linearLayout.addView(view);
                    }
                }
            }
        }
    }

    @Override
    public MPPointF getOffset() {
        // A negative half-width and full-height offset centres the popup horizontally with its
        // bottom edge at the touched point.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }

    /**
     * Holds the two text views of one inflated row; a new holder is made for every row and is not
     * reused.
     */
    class ViewHold {
        TextView name;
        TextView content;
    }
}
