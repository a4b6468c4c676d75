/*
 * Lays out every adapter item at once in rows that wrap at the right padding edge, and scrolls the
 * whole block vertically. onLayoutChildren places each child at its content y minus scrollOffset
 * and records totalHeight. scrollVerticallyBy keeps scrollOffset between 0 and totalHeight minus
 * the view height and shifts the attached children by the amount consumed. The two methods share
 * these two fields, so a relayout keeps the current scroll position.
 */
package com.talvolio.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 流式布局：项从左到右排列，一行放不下时换行。All items are laid out (meant for short lists such
 * as search history); the list scrolls vertically when it is taller than the view.
 */
public class FlowLayoutManager extends RecyclerView.LayoutManager {
    private int totalHeight = 0;
    private int scrollOffset = 0;

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        if (getItemCount() == 0) {
            totalHeight = 0;
            scrollOffset = 0;
            return;
        }
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int x = left;
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int width = getDecoratedMeasuredWidth(child);
            int height = getDecoratedMeasuredHeight(child);
            // 换行
            if (x + width > right && x > left) {
                x = left;
                y += lineHeight;
                lineHeight = 0;
            }
            layoutDecorated(child, x, y - scrollOffset, x + width, y + height - scrollOffset);
            x += width;
            lineHeight = Math.max(lineHeight, height);
        }
        totalHeight = y + lineHeight + getPaddingBottom();
        // Keeps the offset valid when the content got shorter.
        int maxOffset = Math.max(0, totalHeight - getHeight());
        if (scrollOffset > maxOffset) {
            // Children were placed at y minus the old offset; shifting them by the excess puts
            // them at y minus maxOffset.
            offsetChildrenVertical(scrollOffset - maxOffset);
            scrollOffset = maxOffset;
        }
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int maxOffset = Math.max(0, totalHeight - getHeight());
        // Example: totalHeight 900, height 600, scrollOffset 250. A dy of 100 gives min(100, 50) =
        // 50, and a dy of -400 gives max(-250, -400) = -250; the return value tells RecyclerView
        // how much was used.
        int consumed = Math.max(-scrollOffset, Math.min(dy, maxOffset - scrollOffset));
        scrollOffset += consumed;
        offsetChildrenVertical(-consumed);
        return consumed;
    }
}
