package com.dalravik.djlovestoryviraltiktok;

import android.content.Context;

/**
 * The app's configured grid width (the dimension resource {@code grid_width}), which
 * {@link ColumnGridLayoutManager} fits its column count to.
 */
public final class GridSettings {
    private GridSettings() {
    }

    /**
     * @return whether a grid width is configured (a width of 0 means none)
     */
    public static boolean hasGridWidth(Context context) {
        // Any nonzero grid_width counts, since getDimensionPixelSize makes a nonzero dimension at
        // least one pixel.
        return getGridWidth(context) > 0;
    }

    /**
     * @return the configured grid width in pixels
     */
    public static int getGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }
}
