package com.talvolio.widget.pinnedrecycler.adapter;

import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter whose items are grouped under headers: consecutive items with the same getHeader
 * form one group. RVHeaderDecoration reads the groups from here.
 */
public abstract class RVHeaderAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<T> datas = new ArrayList<>();

    /**
     * Replaces the items. The caller notifies the change.
     */
    public void setDatas(List<T> datas) {
        this.datas = datas == null ? new ArrayList<T>() : datas;
    }

    public T getItem(int position) {
        return datas.get(position);
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * 分组标题
     */
    public abstract String getHeader(T item);

    /**
     * 该位置所在分组的标题
     */
    public String getHeaderForPosition(int position) {
        return getHeader(getItem(position));
    }

    /**
     * 是否为分组的第一项
     */
    public boolean isFirstInGroup(int position) {
        return position == 0 || !TextUtils.equals(getHeaderForPosition(position), getHeaderForPosition(position - 1));
    }
}
