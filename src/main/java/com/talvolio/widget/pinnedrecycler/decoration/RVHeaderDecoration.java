/*
 * Draws group headers over a RecyclerView whose adapter groups items by header text.
 * getItemOffsets reserves headerHeight above each group's first item. onDrawOver draws a header
 * into that gap for each visible first item, then draws the top group's header at the top padding,
 * raised when the next child starts a new group. A single header view is created lazily, then
 * rebound, measured and drawn for each header in turn.
 */
package com.talvolio.widget.pinnedrecycler.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talvolio.widget.pinnedrecycler.adapter.RVHeaderAdapter;

/**
 * 悬停的分组标题：each group's first item gets its header drawn above it, and the header of the
 * group at the top of the list stays pinned there until the next group's header pushes it up.
 * The header view comes from the DecorationHeaderAdapter and is drawn at the given height.
 */
public class RVHeaderDecoration extends RecyclerView.ItemDecoration {
    private final int headerHeight;
    private final RVHeaderAdapter<?> adapter;
    private final DecorationHeaderAdapter headerAdapter;
    /**
     * Created on the first draw and reused for every header; each draw rebinds it, so it holds
     * only the last drawn text.
     */
    private View headerView;

    public interface DecorationHeaderAdapter {
        View onCreateHeaderView();

        void onBindHeaderView(View parent, String header);
    }

    public RVHeaderDecoration(Context context, int headerHeight, RVHeaderAdapter<?> adapter, DecorationHeaderAdapter headerAdapter) {
        this.headerHeight = headerHeight;
        this.adapter = adapter;
        this.headerAdapter = headerAdapter;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // A view without an adapter position, such as one being removed, gets no gap.
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && adapter.isFirstInGroup(position)) {
            outRect.set(0, headerHeight, 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int childCount = parent.getChildCount();
        if (childCount == 0 || adapter.getItemCount() == 0) {
            return;
        }
        // 每组第一项上方的标题
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && adapter.isFirstInGroup(position)) {
                // The gap from getItemOffsets sits directly above the child, so the header fills
                // the space from the child's top minus headerHeight to the child's top.
                drawHeader(c, parent, adapter.getHeaderForPosition(position), child.getTop() - headerHeight);
            }
        }
        // 顶部悬停的标题，下一组的标题到达时被推上去
        View first = parent.getChildAt(0);
        int firstPosition = parent.getChildAdapterPosition(first);
        if (firstPosition == RecyclerView.NO_POSITION) {
            return;
        }
        int top = parent.getPaddingTop();
        if (firstPosition + 1 < adapter.getItemCount() && adapter.isFirstInGroup(firstPosition + 1) && childCount > 1) {
            int nextHeaderTop = parent.getChildAt(1).getTop() - headerHeight;
            // Keeps the pinned header's bottom at or above the next header's top. Example:
            // headerHeight 40, top padding 0, second child top 60: the next header's top is 20,
            // and the pinned top is min(0, -20) = -20, so it slides up by 20.
            top = Math.min(top, nextHeaderTop - headerHeight);
        }
        drawHeader(c, parent, adapter.getHeaderForPosition(firstPosition), top);
    }

    private void drawHeader(Canvas c, RecyclerView parent, String header, int top) {
        if (headerView == null) {
            headerView = headerAdapter.onCreateHeaderView();
            // A view inflated without a parent has no layout params; setText on a laid-out
            // TextView needs them.
            if (headerView.getLayoutParams() == null) {
                headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
            }
        }
        headerAdapter.onBindHeaderView(headerView, header);
        // The header spans the list's inner width; drawn at the left padding, it lines up with the
        // items.
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        headerView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(headerHeight, View.MeasureSpec.EXACTLY));
        // Laid out at the origin and moved by translating the canvas, so one layout serves any
        // position; save and restore keep the translation off later drawing.
        headerView.layout(0, 0, width, headerHeight);
        c.save();
        c.translate(parent.getPaddingLeft(), top);
        headerView.draw(c);
        c.restore();
    }
}
