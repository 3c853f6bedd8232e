/*
 * Opens player 1 (Audioplayer_1597465095_34550405ab) through ScreenRun and checks what a user does
 * on it: first opening, play with advance to the next track, track info, and download, play from
 * the cache and delete. openSaved writes the four-track playlist before opening, so the screen
 * shows 4 rows. Each check waits with ScreenRun.settle, which runs started services and the main
 * looper until a condition holds or 10 s pass.
 */
package com.dalravik.djlovestoryviraltiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The screen jobs through player 1, opened as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    private ScreenRun run;

    @Before
    public void setUp() throws Exception {
        run = new ScreenRun();
    }

    @After
    public void tearDown() {
        run.close();
    }

    private Audioplayer_1597465095_34550405ab openSaved() throws Exception {
        run.savePlaylist(Audioplayer_1597465095_34550405ab.class);
        // 4 rows: the saved playlist's Track 1 to Track 4.
        return run.open(Audioplayer_1597465095_34550405ab.class, 4).get();
    }

    /**
     * Waits for the status text and also for no pending started service, so a status set before a
     * service handled its intent does not end the wait early.
     */
    private void until(final AudioplayerActivity screen, final String status) throws Exception {
        run.settle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ScreenRun.status(screen).equals(status) && shadowOf(run.app).peekNextStartedService() == null;
            }
        });
    }

    @Test
    public void openBuildsThePlaylistFromResourcesThenLoadsTheSavedOne() throws Exception {
        // With no saved file the screen shows three tracks, Track 1 to Track 3.
        ActivityController<Audioplayer_1597465095_34550405ab> first = run.open(Audioplayer_1597465095_34550405ab.class, 3);
        assertEquals("Player 1", first.get().getTitle().toString());
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), ScreenRun.rows(first.get()));
        // Waits until the built playlist is SAVED, so the second open has a file to load.
        run.settle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Audioplayer_1597465095_34550405ab_PlaylistManager.readStatus(run.app) == PlaylistStatus.SAVED;
            }
        });
        // Runs the rest of the lifecycle before the screen is opened again.
        first.pause().stop().destroy();

        Audioplayer_1597465095_34550405ab again = run.open(Audioplayer_1597465095_34550405ab.class, 3).get();
        // FRESH shows that the second open loaded the saved file.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1597465095_34550405ab_PlaylistManager.readStatus(run.app));
        // The status line shows the screen's title.
        assertEquals("Player 1", ScreenRun.status(again));
    }

    @Test
    public void playPlaysTheTrackThenTheNextAndShowsLoadErrors() throws Exception {
        Audioplayer_1597465095_34550405ab screen = openSaved();
        // Row 1 is Track 2, whose location is list.m3u; it plays track2.mp3, the list's only
        // entry.
        ScreenRun.tap(screen, 1);
        until(screen, "Playing Track 2");
        assertTrue(run.playing(run.base + "track2.mp3"));

        ScreenRun.tap(screen, 0);
        until(screen, "Playing Track 1");
        assertTrue(run.playing(run.base + "track1.mp3"));
        // the next track, an M3U, is resolved to its entry
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        run.settle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.playing(run.base + "track2.mp3");
            }
        });

        // Row 3 points to missing.m3u, which the server answers with 404, so the status shows the
        // read error.
        ScreenRun.tap(screen, 3);
        until(screen, "Unable to read " + run.base + "missing.m3u");
    }

    @Test
    public void trackInfoShowsTheTags() throws Exception {
        final Audioplayer_1597465095_34550405ab screen = openSaved();
        // Tags are registered for the source before the long press; the dialog lists them between
        // the title and the location.
        DataSource track1 = DataSource.toDataSource(run.base + "track1.mp3");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist 1");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // Action 0 of the row's menu is track info.
        ScreenRun.longPress(screen, 0, 0);
        run.settle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.trackInfoShown;
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track 1\nArtist: Artist 1\nYear: 2001\nLocation: " + run.base + "track1.mp3",
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void downloadMarksTheRowPlayTakesTheCachedFileAndDeleteClearsTheRow() throws Exception {
        final Audioplayer_1597465095_34550405ab screen = openSaved();
        // Action 1 downloads; the row reads "(queued)" at once, before any service has run.
        ScreenRun.longPress(screen, 0, 1);
        assertEquals("Track 1 (queued)", ScreenRun.rows(screen).get(0));
        run.settle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ScreenRun.rows(screen).get(0).equals("Track 1 (cached)");
            }
        });

        ScreenRun.tap(screen, 0);
        until(screen, "Playing Track 1");
        // Play now takes the cached file's path rather than the server URL.
        assertTrue(run.playing(run.cacheService.getItemPath(run.base + "track1.mp3")));

        // Downloading an already cached row leaves it "(cached)".
        ScreenRun.longPress(screen, 0, 1);
        assertEquals("Track 1 (cached)", ScreenRun.rows(screen).get(0));
        // Action 3 deletes the download; the wait ends once the cache no longer has the item, and
        // the row loses its mark.
        ScreenRun.longPress(screen, 0, 3);
        run.settle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !run.cacheService.isItemCached(run.base + "track1.mp3");
            }
        });
        assertEquals("Track 1", ScreenRun.rows(screen).get(0));
    }
}
