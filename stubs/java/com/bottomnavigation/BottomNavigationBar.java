/*
 * Stand-in for a bottom-navigation library's bar (not the library): a row of tabs, each an icon
 * above a title. A tap selects a tab and tells the listener. Written from the scan screen's calls.
 */
package com.bottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds plain icon-over-title tabs with no badges, no shifting mode and no selection animation,
 * all of which the library's bar offers.
 */
public class BottomNavigationBar extends FrameLayout {

    public interface OnTabSelectedListener {
        void onTabSelected(int position);

        void onTabUnselected(int position);

        void onTabReselected(int position);
    }

    /**
     * The colours are fixed here, whereas the library's bar lets the app set its own active and
     * inactive colours.
     */
    private static final int ACTIVE_COLOR = Color.parseColor("#4F41FD");
    private static final int INACTIVE_COLOR = Color.parseColor("#757575");

    private final List<BottomNavigationItem> items = new ArrayList<>();
    private final List<LinearLayout> tabs = new ArrayList<>();
    private final LinearLayout container;
    private OnTabSelectedListener listener;
    private int firstSelectedPosition = 0;
    private int selectedPosition = -1;

    public BottomNavigationBar(Context context) {
        this(context, null);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public BottomNavigationBar addItem(BottomNavigationItem item) {
        items.add(item);
        return this;
    }

    public BottomNavigationBar setFirstSelectedPosition(int position) {
        firstSelectedPosition = position;
        return this;
    }

    public BottomNavigationBar setTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Builds one tab view per item and shows the first selected position, without calling the
     * listener.
     */
    public void initialise() {
        container.removeAllViews();
        tabs.clear();
        int pad = dp(6);
        for (int i = 0; i < items.size(); i++) {
            BottomNavigationItem item = items.get(i);
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, pad, 0, pad);
            ImageView icon = new ImageView(getContext());
            tab.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
            TextView title = new TextView(getContext());
            title.setText(item.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            title.setGravity(Gravity.CENTER);
            tab.addView(title, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(position);
                }
            });
            container.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            tabs.add(tab);
        }
        selectedPosition = items.isEmpty() ? -1 : Math.max(0, Math.min(firstSelectedPosition, items.size() - 1));
        showSelection();
    }

    public int getCurrentSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Selects a tab as a tap does: the listener hears onTabReselected for the tab already shown,
     * otherwise onTabUnselected for the old tab and onTabSelected for the new one.
     */
    public void selectTab(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        int old = selectedPosition;
        if (old == position) {
            if (listener != null) {
                listener.onTabReselected(position);
            }
            return;
        }
        selectedPosition = position;
        showSelection();
        if (listener != null) {
            if (old >= 0) {
                listener.onTabUnselected(old);
            }
            listener.onTabSelected(position);
        }
    }

    private void showSelection() {
        for (int i = 0; i < tabs.size(); i++) {
            boolean selected = i == selectedPosition;
            BottomNavigationItem item = items.get(i);
            LinearLayout tab = tabs.get(i);
            tab.setSelected(selected);
            ((ImageView) tab.getChildAt(0)).setImageResource(
                    selected ? item.activeIconResource : item.inactiveIconResource);
            ((TextView) tab.getChildAt(1)).setTextColor(selected ? ACTIVE_COLOR : INACTIVE_COLOR);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
