package com.calsalin.repost.helpers;

import android.widget.AbsListView;

/**
 * Asks for the next page once the list is scrolled near its end, once per page
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;
    private int page = 1;
    // Item count at the last request; a new request waits until the count changes
    private int requestedAtCount = -1;

    public abstract void onLoadMore(int page, int totalItemsCount);

    public abstract void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        onListScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        if (totalItemCount < requestedAtCount) { // the list was reloaded
            page = 1;
            requestedAtCount = -1;
        }
        if (totalItemCount > 0 && totalItemCount != requestedAtCount
                && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            requestedAtCount = totalItemCount;
            onLoadMore(++page, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
