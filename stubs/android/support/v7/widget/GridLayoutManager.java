/*
 * Stand-in for the Android Support Library's GridLayoutManager, which no registry here serves: it
 * holds the span (column) count that the stand-in RecyclerView lays its item views out in, hears
 * when that view is attached to and detached from the window, and re-lays the view out when the
 * count changes.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager {
    RecyclerView recyclerView;
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        // As in the Support Library, the count goes through the (overridable) setter.
        setSpanCount(spanCount);
    }

    public int getSpanCount() {
        return spanCount;
    }

    /**
     * The library throws for a count below 1; this stub keeps any count.
     */
    public void setSpanCount(int spanCount) {
        if (spanCount == this.spanCount)
            return;
        this.spanCount = spanCount;
        if (recyclerView != null)
            recyclerView.requestLayout();
    }

    public void onAttachedToWindow(RecyclerView view) {
    }

    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    }
}
