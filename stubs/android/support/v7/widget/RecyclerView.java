/*
 * Stand-in for the Android Support Library's RecyclerView, which no registry here serves: a ViewGroup
 * that holds its layout manager (a GridLayoutManager, the only one the project uses), tells it when
 * the view is attached to and detached from the window, and lays out one item view per adapter
 * position in the layout manager's span count: columns of equal width, rows below each other.
 * Enough for a launcher grid of tiles; it neither scrolls nor recycles views.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private final Recycler recycler = new Recycler();
    private GridLayoutManager layoutManager;

    /**
     * Only the inflation constructor; the library also offers RecyclerView(Context).
     */
    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(GridLayoutManager layout) {
        if (layoutManager != null) {
            if (isAttachedToWindow())
                layoutManager.onDetachedFromWindow(this, recycler);
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
            if (isAttachedToWindow())
                layout.onAttachedToWindow(this);
        }
        requestLayout();
    }

    public GridLayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * Creates and binds the view of each of the adapter's positions at once (view type 0).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setAdapter(Adapter adapter) {
        // Item views are built only here. The library builds them during layout and rebuilds them
        // when its adapter's notify methods are called, which this Adapter lacks.
        removeAllViews();
        if (adapter == null)
            return;
        for (int position = 0; position < adapter.getItemCount(); position++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, position);
            addView(holder.itemView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null)
            layoutManager.onAttachedToWindow(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null)
            layoutManager.onDetachedFromWindow(this, recycler);
    }

    private int columns() {
        return layoutManager == null ? 1 : Math.max(1, layoutManager.getSpanCount());
    }

    private int columnWidth(int width) {
        return Math.max(0, width - getPaddingLeft() - getPaddingRight()) / columns();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int columns = columns();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(columnWidth(width), MeasureSpec.EXACTLY);
        int height = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, getChildMeasureSpec(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, child.getLayoutParams().height));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (i % columns == columns - 1 || i == getChildCount() - 1) {
                height += rowHeight;
                rowHeight = 0;
            }
        }
        setMeasuredDimension(width, resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int columns = columns();
        int columnWidth = columnWidth(r - l);
        int top = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = getPaddingLeft() + (i % columns) * columnWidth;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (i % columns == columns - 1) {
                top += rowHeight;
                rowHeight = 0;
            }
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /**
     * Handed to the layout manager on detach, as the Support Library does; this stand-in recycles nothing.
     */
    public static final class Recycler {
    }
}
