/*
 * Stand-in for SmartRefreshLayout 1.x (not the library): a layout (usable as the layout tag
 * com.scwang.smartrefresh.layout.SmartRefreshLayout) that hosts one list. When the list reaches its
 * end - scrolled or flung there, or pulled up while already there - it shows a "loading" footer and
 * calls the load-more listener once, until finishLoadMore(). After setNoMoreData(true) it calls it
 * no more and the footer at the list's end says there is no more data. No pull-to-refresh.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

/**
 * Unlike the library's layout, which drags its content with the finger and springs it back, this
 * one never moves the content during a gesture; it only shifts the content by the footer's height
 * in updateFooter.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    private static final String TEXT_LOADING = "正在加载...";
    private static final String TEXT_NO_MORE = "没有更多数据了";

    private final TextView footer;
    private final int touchSlop;
    private View content;
    private RecyclerView list;
    private OnLoadMoreListener loadMoreListener;
    private boolean loading;
    private boolean noMoreData;
    private float downY;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        footer.setTextColor(Color.rgb(0x66, 0x66, 0x66));
        footer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        footer.setPadding(padding, padding, padding, padding);
        footer.setVisibility(GONE);
        addView(footer);
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
        updateFooter();
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        loading = false;
        updateFooter();
        return this;
    }

    @Override
    public RefreshLayout resetNoMoreData() {
        return setNoMoreData(false);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Only the first child other than the footer becomes the content, and any later child is
        // neither measured nor laid out, whereas the library's layout can also take a header and a
        // footer from its children.
        if (child != footer && content == null) {
            content = child;
            list = findList(child);
            if (list != null) {
                list.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        if (dy > 0 && atEnd()) {
                            loadMore();
                        }
                        updateFooter();
                    }
                });
            } else {
                child.setOnScrollChangeListener(new OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View v, int x, int y, int oldX, int oldY) {
                        if (y > oldY && atEnd()) {
                            loadMore();
                        }
                        updateFooter();
                    }
                });
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Watches the gesture without taking it from the list: a pull upwards at the end loads more.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (downY - event.getY() > touchSlop && atEnd()) {
                    loadMore();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        if (content != null && content.getVisibility() != GONE) {
            content.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));
        }
        footer.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = r - l - getPaddingRight();
        int bottom = b - t - getPaddingBottom();
        if (content != null && content.getVisibility() != GONE) {
            content.layout(left, top, right, bottom);
        }
        // The footer waits just below the list and slides up into view when shown.
        footer.layout(left, bottom, right, bottom + footer.getMeasuredHeight());
        updateFooter();
    }

    private void loadMore() {
        if (loading || noMoreData || loadMoreListener == null) {
            return;
        }
        loading = true;
        updateFooter();
        loadMoreListener.onLoadMore(this);
    }

    private boolean atEnd() {
        View target = list != null ? list : content;
        return target != null && !target.canScrollVertically(1);
    }

    private void updateFooter() {
        boolean show = loading || (noMoreData && atEnd());
        String text = loading ? TEXT_LOADING : TEXT_NO_MORE;
        if (!text.contentEquals(footer.getText())) {
            // Only on change: setText asks for a new layout, and this also runs from onLayout.
            footer.setText(text);
        }
        footer.setVisibility(show ? VISIBLE : GONE);
        float shift = show ? -footer.getMeasuredHeight() : 0;
        footer.setTranslationY(shift);
        // A full list moves up with the footer so its last row stays visible; a short one stays.
        View target = list != null ? list : content;
        boolean full = target != null && (target.canScrollVertically(1) || target.canScrollVertically(-1));
        if (content != null) {
            content.setTranslationY(full ? shift : 0);
        }
    }

    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
