package com.dalravik.djlovestoryviraltiktok;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
    private static class Tiles extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return 5;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View tile = new View(parent.getContext());
            tile.setMinimumHeight(10);
            return new RecyclerView.ViewHolder(tile) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }

    /** Shows a 5-tile grid of the given width with 2 columns given; checks the count before and after layout. */
    private RecyclerView showGrid(Activity activity, int width, int columns) {
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(manager);
        grid.setAdapter(new Tiles());
        activity.setContentView(grid, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        assertEquals(2, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(width, grid.getWidth());
        assertEquals(columns, manager.getSpanCount());
        return grid;
    }

    @Test
    public void columnCountFollowsWidthOverGridWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int gridWidth = GridSettings.getGridWidth(activity);
        assertTrue(GridSettings.hasGridWidth(activity));

        RecyclerView wide = showGrid(activity, 2 * gridWidth, 4);
        // the tiles are laid out in the new count: four columns, the fifth tile on a second row
        assertEquals(gridWidth / 2, wide.getChildAt(1).getLeft());
        assertEquals(0, wide.getChildAt(4).getLeft());
        assertEquals(10, wide.getChildAt(4).getTop());

        showGrid(activity, gridWidth, 2);
        showGrid(activity, gridWidth / 3, 2);
    }
}
