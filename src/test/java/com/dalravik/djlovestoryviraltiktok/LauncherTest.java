/*
 * Builds MainActivity through setup, so its grid is laid out. Each tile is then clicked, and the
 * activity named by the intent it started is created, so the tile's label can be compared with
 * that screen's title.
 */
package com.dalravik.djlovestoryviraltiktok;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher's grid: its tiles are the five screens, and a tap opens the screen the tile names. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void tilesOpenTheScreensTheyName() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.grid);
        // Only views attached by layout are counted, which is why the activity is built with
        // setup().
        assertEquals(5, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView tile = (TextView) grid.getChildAt(i);
            // Tile i must read "Player i+1", so the first tile reads "Player 1".
            assertEquals("Player " + (i + 1), tile.getText().toString());
            tile.performClick();
            // getNextStartedActivity takes the recorded intent, so each click is checked against
            // its own intent.
            Intent started = shadowOf(launcher).getNextStartedActivity();
            Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            // create() is enough: the title is set by then, and the screen is not resumed.
            assertEquals(tile.getText(), Robolectric.buildActivity(screen, started).create().get().getTitle());
        }
    }
}
