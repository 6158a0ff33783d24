package com.norvivia.smartmall.Utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore when the list is scrolled to within 5 items of its end. The layout manager must
 * be a LinearLayoutManager or a subclass of it.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    private int previousTotal = 0; // The total number of items in the dataset after the last load
    private boolean loading = true; // True if we are still waiting for the last set of data to load.

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);

        int visibleItemCount = view.getChildCount();
        int totalItemCount = view.getLayoutManager().getItemCount();
        int firstVisibleItem = ((LinearLayoutManager)view.getLayoutManager()).findFirstVisibleItemPosition();

        int visibleThreshold = 5; // The minimum amount of items to have below your current scroll position before loading more.


        if (loading) {
            // A load counts as finished only once the item count grows past its previous value. If
            // a load adds nothing, loading stays true and onLoadMore is not called again.
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            }
        }

        // Example: with 50 items, 10 visible and the first visible at 35, 40 <= 40, so more is
        // requested.
        if (totalItemCount-visibleItemCount <= firstVisibleItem + visibleThreshold ) {
            // End has been reached
            if (!loading) {
                onLoadMore();
            }

            loading = true;
        }
    }

    public abstract void onLoadMore() ;
}
