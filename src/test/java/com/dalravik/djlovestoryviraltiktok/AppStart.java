/*
 * Runs the app once under Robolectric with native graphics: it follows the launcher intent
 * declared in the manifest to the launcher activity and prints the grid's column count and tile
 * texts. It then clicks the first tile, builds the activity named by the intent that click
 * started, and waits through ScreenRun until its track rows appear before printing its title,
 * status and rows. Both screens are drawn from their window's decor view into PNG files. ScreenRun
 * is closed in finally, so its setup is undone even when a step throws.
 */
package com.dalravik.djlovestoryviraltiktok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * The start command (not part of the test run): starts the app from the manifest's launcher intent,
 * does Android's part for the services it starts and binds, prints the launcher's tiles, taps the
 * first one, prints what that screen (Player 1) shows, and saves a screenshot of the launcher and of
 * Player 1 under target/screenshots/.
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        final ScreenRun run = new ScreenRun();
        try {
            Intent launch = run.app.getPackageManager().getLaunchIntentForPackage(run.app.getPackageName());
            // setup() drives the activity through create, start, resume and visible, so the grid
            // has been laid out and has child views to count.
            Activity launcher = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
            RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.grid);
            System.out.println("Launcher, " + grid.getLayoutManager().getSpanCount() + " columns:");
            // getChildCount counts the tile views attached by layout, not the adapter's items.
            for (int i = 0; i < grid.getChildCount(); i++)
                System.out.println("  tile: " + ((TextView) grid.getChildAt(i)).getText());
            screenshot(launcher, "launcher");

            grid.getChildAt(0).performClick();
            // Robolectric only records startActivity, so the next screen has to be built by hand
            // from the recorded intent.
            Intent open = shadowOf(launcher).getNextStartedActivity();
            final Activity activity = Robolectric.buildActivity(activityClass(open), open).setup().get();
            final AudioplayerActivity screen = (AudioplayerActivity) activity;
            // The condition handed to settle is that the screen lists at least one track row.
            run.settle(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !ScreenRun.rows(screen).isEmpty();
                }
            });
            System.out.println("Screen " + screen.getTitle() + ", status: " + ScreenRun.status(screen));
            for (String row : ScreenRun.rows(screen))
                System.out.println("  track: " + row);
            screenshot(screen, "screen1");
        } finally {
            run.close();
        }
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // The intent names an explicit component; asSubclass throws ClassCastException if that
        // class is not an Activity.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be measured: a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        // The path is relative to the working directory, and the result of mkdirs is not checked.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("  screenshot: " + file.getPath());
    }
}
