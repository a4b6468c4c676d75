/*
 * Popup window that shows the x position of a tapped chart point as a title, with the named values
 * at that point listed below it in a RecyclerView. The constructor inflates the layout, sets
 * wrap-content size, focus and a transparent background, stores the arguments, and then builds the
 * content once in initView. The title format depends on lineType, and the list rows are colored
 * from BaseUtils.lineColors by position.
 */
package ke.core.charts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ke.core.R;
import ke.core.recycler.BaseRecyclerAdapter;
import ke.core.recycler.BaseRecyclerVH;
import ke.core.utils.BaseUtils;

/**
 * 到达图表点击后弹出的View
 */
public class ChartMarkerViewPopup extends PopupWindow {

    private Activity mContext;

    private TextView mXView;
    private RecyclerView mYView;
    private View mView;

    /**
     * X value of the tapped point; how it is read depends on lineType.
     */
    private float xView;
    private ArrayList<ChartMarkerViewEntity> mColsList;

    private MyAdapter myAdapter;

    /**
     * Number of x points. It is used only with lineType 1, to choose between days and months.
     */
    private int xSize;

    private String[] mLabels;

    /**
     * 0 表示时分 1表示日或月 其他表示自定义标签
     */
    private int lineType;

    /**
     * val is unboxed when stored, so it must not be null. A null mLabels leaves the field null.
     */
    public ChartMarkerViewPopup(Activity mContext, Float val, ArrayList<ChartMarkerViewEntity> mColsList, int xSize,
                                int lineType,String[] mLabels) {
        super(mContext);

        setFocusable(true);

        this.mContext = mContext;
        mView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.popup_chart_marker_view, null);
        setContentView(mView);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.lineType = lineType;
        this.xView = val;
        this.mColsList = mColsList;
        this.xSize = xSize;
        if(mLabels != null)
            this.mLabels = mLabels;
        initView();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private void initView() {
        mXView = mView.findViewById(R.id.popup_chart_marker_view_x_tv);
        mYView = mView.findViewById(R.id.popup_chart_marker_view_value_rv);

        // x轴
        if (lineType == 0) {
            // Fractional hours become minutes. For example, 8.75 gives hour 8 and minute 45, shown
            // as "8时45分".
            int hour = (int) xView;
            int minute = (int) ((xView - hour) * 60);
            mXView.setText(hour + "时" + minute + "分");
        } else if (lineType == 1) {
            // x轴数量大于12按日显示，否则按月显示
            if (xSize > 12) {
                // With more than 12 points the value is read as a day, for example x 15 gives
                // "15日". With 12 or fewer points it is read as a month.
                int day = (int) xView;
                mXView.setText(day + "日");
            } else {
                int month = (int) xView;
                mXView.setText(month + "月");
            }
        }else{
            // Any other lineType takes the text from an XAxisValueFormatter built on mLabels.
            XAxisValueFormatter xFormatter = new XAxisValueFormatter(mLabels);
            mXView.setText(xFormatter.getFormattedValue(xView));
        }

        // y轴
        myAdapter = new MyAdapter();
        mYView.setLayoutManager(new LinearLayoutManager(mContext));
        mYView.setAdapter(myAdapter);

        // The entities reach the adapter as the list converted by BaseUtils.transListToLinkedList.
        myAdapter.setList(BaseUtils.transListToLinkedList(mColsList));
    }

    private class MyViewHolder extends BaseRecyclerVH {

        private TextView name;

        private TextView yVal;

        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class MyAdapter extends BaseRecyclerAdapter {

        @Override
        protected RecyclerView.ViewHolder getViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_marker_view, parent, false);

            MyViewHolder holder = new MyViewHolder(view);

            holder.name = view.findViewById(R.id.tvName);
            holder.yVal = view.findViewById(R.id.tvContent);

            return holder;
        }

        @Override
        protected void setVHData(RecyclerView.ViewHolder holder, Object item, int position) {
            MyViewHolder myHolder = (MyViewHolder) holder;
            ChartMarkerViewEntity entity = (ChartMarkerViewEntity) item;

            myHolder.name.setText(entity.getName());
            myHolder.yVal.setText(entity.getValue());

            // The color follows the item's position from indexOf, which returns the first equal
            // item, so equal entities share a color. Positions from 30 upward wrap back; for
            // example, position 32 uses lineColors[2].
            if (getList().indexOf(item) < 30) {
                myHolder.name.setTextColor(BaseUtils.lineColors[getList().indexOf(item)]);
                myHolder.yVal.setTextColor(BaseUtils.lineColors[getList().indexOf(item)]);
            } else {
                myHolder.name.setTextColor(BaseUtils.lineColors[getList().indexOf(item) - 30]);
                myHolder.yVal.setTextColor(BaseUtils.lineColors[getList().indexOf(item) - 30]);
            }

        }
    }
}
