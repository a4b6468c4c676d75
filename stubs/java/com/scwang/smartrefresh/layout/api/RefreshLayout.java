/*
 * Stand-in for SmartRefreshLayout 1.x's RefreshLayout interface (not the library): the
 * load-more controls of the stand-in SmartRefreshLayout, as handed to OnLoadMoreListener.
 */
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

public interface RefreshLayout {

    RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener);

    /** No more pages: load-more stops calling the listener and the footer says so. */
    RefreshLayout setNoMoreData(boolean noMoreData);

    /** The page asked for has arrived (or failed): the loading footer goes away. */
    RefreshLayout finishLoadMore();

    RefreshLayout resetNoMoreData();
}
