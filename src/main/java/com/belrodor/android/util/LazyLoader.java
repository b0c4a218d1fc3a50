package com.belrodor.android.util;

import android.widget.AbsListView;

/**
 * Scroll listener of a paged list: when the user nears the end of the list it asks for the next
 * page, once for each time the list has grown. An empty list asks for nothing, since its owner
 * loads the first page itself.
 */
public abstract class LazyLoader implements AbsListView.OnScrollListener {

    // Rows left below the visible ones when the next page is asked for
    private static final int THRESHOLD = 3;

    // Row count when the last page was asked for
    private int previousTotal = 0;

    public abstract void loadMore(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

    /**
     * For a list that starts again from its first page.
     */
    public void resetItemsCount() {
        previousTotal = 0;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount > previousTotal && firstVisibleItem + visibleItemCount + THRESHOLD >= totalItemCount) {
            previousTotal = totalItemCount;
            loadMore(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
