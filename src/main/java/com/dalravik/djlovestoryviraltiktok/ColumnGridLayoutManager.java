package com.dalravik.djlovestoryviraltiktok;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * reference to RecyclerView in which the LayoutManager is placed
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The current span/column count
     */
    protected int columnCount;
    /**
     * The column count given by the user, from which every computation starts
     */
    protected final int initialColumnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        initialColumnCount = columnCount;
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columnCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // This runs after attach so that computeSpanCount can reach the view. If the view has not
        // been measured yet, it registers a layout listener and keeps the count for now.
        setSpanCount(computeSpanCount(initialColumnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Computes the span count. The desired column width is the configured grid width divided by
     * the initial column count; starting at the initial count, up to nine column counts are tried
     * and the one whose column width comes closest to the desired width is chosen.
     *
     * @param initialColumnCount The initial span count/column count given by the user
     * @return The adjusted span/column count
     */
    protected final int computeSpanCount(int initialColumnCount) {
        RecyclerView view = recyclerViewRef.get();
        // With no attached view there is no width to measure, so the given count is kept.
        if (view == null)
            return initialColumnCount;
        if (view.getWidth() == 0) {
            //width not computed yet, register & wait
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(view));
            return initialColumnCount;
        }
        Context c = view.getContext();
        if (GridSettings.hasGridWidth(c)) {
            int usableWidth = view.getWidth();
            // For example, a grid width of 1000 with 2 columns gives a desired width of 500. A
            // 1080-wide view tried with 2 columns gives 540, a difference of 40, and with 3
            // columns gives 360, a difference of 140, so the loop stops at 2.
            final int desiredColumnWidth = GridSettings.getGridWidth(c) /
                    initialColumnCount;
            int diffMin = Integer.MAX_VALUE,
                    diffPrev = Integer.MAX_VALUE,
                    diff,
                    result = initialColumnCount;
            // Only adds columns, never removes them, and tries at most nine counts from the
            // initial one.
            for (int i = 0; i < 9; i++) {
                final int newColumnCount = initialColumnCount + i;
                final int newColumnWidth = usableWidth /
                        newColumnCount;
                diff = Math.abs(newColumnWidth - desiredColumnWidth);
                if (diff < diffMin) {
                    diffMin = diff;
                    result = newColumnCount;
                } else if (diff > diffPrev) {
                    //as the convex `|x - c|` is scaled by a factor of `1 / x`, the global
                    //minimum has been found (as only one local minimum can be found):
                    break;
                }
                diffPrev = diff;
            }
            return result;
        }
        //use the column count given by the user:
        return initialColumnCount;
    }

    protected final class SpanCountLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            final View v = this.recyclerView;
            // Before API 16 only the deprecated removal method exists. The listener is removed
            // first, so setSpanCount running layout again cannot loop back here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            //the initial width has been computed, now recompute the column count and re-set the
            //span/column count:
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount
                    (computeSpanCount(initialColumnCount));
        }
    }
}
