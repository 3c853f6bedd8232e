/*
 * Shows a grid of tiles, one per player screen, and starts a tile's screen when it is tapped.
 * SCREENS and TITLES are parallel arrays that the adapter reads by the same position to pair a
 * screen with its title. onCreate gives the grid a ColumnGridLayoutManager and a TileAdapter.
 */
package com.dalravik.djlovestoryviraltiktok;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: the five player screens as a grid of tiles; a tap opens that screen.
 */
public class MainActivity extends Activity {
    /**
     * Keep SCREENS and TITLES equal in length and order: the item count comes from SCREENS, so a
     * shorter TITLES makes binding throw.
     */
    static final Class<?>[] SCREENS = {
            Audioplayer_1597465095_34550405ab.class,
            Audioplayer_1597465097_2fb1954376.class,
            Audioplayer_1597465099_96e0d446ee.class,
            Audioplayer_1597465100_84d2439b93.class,
            Audioplayer_1597465100_e4329f60b0.class
    };
    static final int[] TITLES = {
            R.string.title_34550405ab,
            R.string.title_2fb1954376,
            R.string.title_96e0d446ee,
            R.string.title_84d2439b93,
            R.string.title_e4329f60b0
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView grid = (RecyclerView) findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(new TileAdapter());
    }

    private final class TileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return SCREENS.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the tile itself.
            View tile = LayoutInflater.from(parent.getContext()).inflate(R.layout.tile, parent, false);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(tile) {
            };
        }

        /**
         * The tile layout's root must be a TextView for the cast to succeed.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ((TextView) holder.itemView).setText(TITLES[position]);
            // Each bind replaces the listener, so a recycled tile opens the screen of the position
            // it was last bound to.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, SCREENS[position]));
                }
            });
        }
    }
}
