/*
 * Marker popup for a line chart. It shows the tapped x value as a time or label title and, below
 * it, one row for each data set that has an entry at exactly that x, with the data set label and
 * its y value. refreshContent builds the title and calls freshView before the library lays the
 * marker out. getOffsetForDrawingAtPoint moves the marker to the left of or below the point when
 * it would not fit to the right or above.
 */
package ke.core.charts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import ke.core.R;
import ke.core.utils.BaseUtils;

/**
 * 表的点击弹出的View
 */
public class LineChartMarkerView extends MarkerView {
    private TextView tvTime;
    private  int lineType;
    private String mDateUnit;
    /**
     * Stays null when null is passed, which makes refreshContent use the number plus mDateUnit.
     */
    private String[] mLabels;

    private LinearLayout layout_2;

    private LayoutInflater inflater;

    // 图表
    private LineChart mLineChart;

    /**
     *
     * @param context 上下文
     * @param bar 图表
     * @param lineType 时间类型
     * @param mDateUnit 时间单位
     * @param mLabels x轴
     */
    public LineChartMarkerView(Context context, LineChart bar, int lineType, String mDateUnit,String[] mLabels) {
        super(context, R.layout.linechart_marker_view);
        tvTime = (TextView) findViewById(R.id.linechart_x_tv);

        this.mLineChart = bar;
        this.mDateUnit = mDateUnit;
        if(mLabels != null)
             this.mLabels = mLabels;
        this.lineType = lineType;
        layout_2= (LinearLayout) findViewById(R.id.linechart_marker_view_ll);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // callbacks everytime the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        float xVal = e.getX();

        if (lineType == 0) {
            int hour = (int) xVal;
            int minute = (int) ((xVal - hour) * 60);
            // lineType 0 reads x as fractional hours. For example, 9.5 shows "  09时30分" with two
            // leading spaces and a zero pad, while 14.25 shows "14时15分".
            if (hour < 10) {
                tvTime.setText("  0" + hour + "时" + minute + "分");
            } else {
                tvTime.setText(hour + "时" + minute + "分");
            }
        } else {
            // Other line types truncate x for the unit text, for example 3.0 with unit "日" gives
            // "3日", but they pass the raw x to the formatter.
            int i = (int) xVal;
            if (mLabels == null) {
                tvTime.setText(i + mDateUnit);
            } else {
                XAxisValueFormatter xFormatter = new XAxisValueFormatter(mLabels);
                tvTime.setText(xFormatter.getFormattedValue(xVal));
            }
        }

        // Rows are rebuilt before the library's refreshContent measures the marker, so its size
        // covers the new rows.
        freshView(mLineChart.getLineData(), xVal);
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }

    /**
     * 显示各数据集在该x值处的数值
     * @param data 数据
     * @param value 数值
     */
    private void freshView(LineData data, float value) {
        layout_2.removeAllViews();
        // An empty line data adds no rows, and the label array is read only when at least one data
        // set exists.
        if (data.getDataSetCount() > 0) {
            // 最后一个数据集的标签为空时不显示该数据集
            String[] datLables = data.getDataSetLabels();
            int lastIndex = datLables.length - 1;
            String lastLable = datLables[datLables.length - 1];
            for (int i = 0; i < data.getDataSetCount(); i++) {

                // Example: labels {"A","B",""} skip the third data set, while a single data set
                // with an empty label is still shown.
                if (datLables.length > 1 && lastLable.isEmpty() && i == lastIndex) {
                    continue;
                }
                LineDataSet dataSet = (LineDataSet) data.getDataSetByIndex(i);
                if (dataSet.getValues() != null && dataSet.getValues().size() > 0) {
                    for (int j = 0; j < dataSet.getValues().size(); j++) {
                        // Matches x exactly. Each match adds a row colored by the data set index
                        // i, so lineColors needs one entry per data set.
                        if (dataSet.getValues().get(j).getX() == value) {
                            View view = inflater.inflate(R.layout.item_marker_view,null);
                            ViewHold holder = new ViewHold();
                            holder.name = (TextView) view.findViewById(R.id.tvName);
                            holder.content = (TextView) view.findViewById(R.id.tvContent);
                            holder.name.setText(dataSet.getLabel());
                            holder.content.setText(BaseUtils.getDF2DotString(dataSet.getValues().get(j)
                                    .getY()));
                            holder.name.setTextColor(BaseUtils.lineColors[i]);
                            holder.content.setTextColor(BaseUtils.lineColors[i]);
                            layout_2.addView(view);

                        }
                    }
                }
            }
        }
    }

    /** 根据点击位置调整弹出位置，避免超出图表右侧和顶部 */
	@Override
	public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
		MPPointF off = getOffset();

		Chart chart = getChartView();
		float width = getWidth();
		float height = getHeight();

		// Vertically, the marker goes above the point when posY exceeds its height; otherwise it
		// is drawn downward from the point.
		off.y = posY > height ? -height : 0;

		// Horizontally, take a chart width of 1000 and a marker width of 300: at posX 800, which
		// exceeds 700, the marker goes 310 px to the left; at posX 500 it starts 10 px to the
		// right. Both centered values from getOffset are always replaced.
		if (posX > chart.getWidth() - width) {
			off.x = -width - 10;
		} else {
			off.x = 10;
		}

		return off;
	}

    class ViewHold {
        TextView name;
        TextView content;
    }

}
