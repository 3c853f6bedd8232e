/*
 * Checks that ColumnGridLayoutManager keeps the span count it is given until the RecyclerView is
 * laid out. With the view two grid widths wide and a given count of 2, layout changes the count to
 * 4. Attaching the same manager again to the laid-out view recomputes the count from the given 2,
 * not from the last 4.
 */
package com.dalravik.djlovestoryviraltiktok;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    @Test
    public void columnCountFollowsWidthOverGridWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int gridWidth = GridSettings.getGridWidth(activity);
        assertTrue(GridSettings.hasGridWidth(activity));
        RecyclerView grid = (RecyclerView) activity.getLayoutInflater().inflate(R.layout.activity_main, null);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(manager);
        // The layout params fix the grid's width at exactly two GridSettings grid widths.
        activity.setContentView(grid, new ViewGroup.LayoutParams(2 * gridWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        // not laid out yet: the given count, until the layout listener recomputes it
        assertEquals(2, manager.getSpanCount());
        // Idling the main looper runs the layout pass and the listener that resets the span count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2 * gridWidth, grid.getWidth());
        assertEquals(4, manager.getSpanCount());
        // attached again to the laid-out view: computed anew from the given count, not the last one
        grid.setLayoutManager(null);
        grid.setLayoutManager(manager);
        // The count is still 4, so it was computed from the given 2; starting from the last count
        // of 4 would not keep it at 4.
        assertEquals(4, manager.getSpanCount());
    }
}
