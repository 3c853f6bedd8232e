/*
 * Runs the other four screens through the same saved four-track playlist, one parameter row each,
 * with the line each screen's track info shows for Track 1. A null tag line skips the play, load
 * error and tag checks, so that screen runs only the info fallback and failure. setUp saves the
 * playlist and opens the screen until it shows 4 rows; tearDown stops the server. Each wait also
 * needs no started service left pending.
 */
package com.dalravik.djlovestoryviraltiktok;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * The other screens, each with its own manager and its own listeners: item data (play, and a load
 * error kept and shown), track info, info fallback and info failure, once each. Player 1
 * (ScreenJobsTest) takes Player 5's listeners through play, load errors and tags, so Player 5's row
 * (no tag line) takes only the info fallback and failure.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenListenersTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audioplayer_1597465097_2fb1954376.class, "Genre: Genre 1"},
                {Audioplayer_1597465099_96e0d446ee.class, "Genre: Genre 1"},
                {Audioplayer_1597465100_84d2439b93.class, "Year: 2001"},
                {Audioplayer_1597465100_e4329f60b0.class, null},
        });
    }

    private final Class<? extends AudioplayerActivity> screenClass;
    private final String tagLine;
    private ScreenRun run;
    private AudioplayerActivity screen;

    public ScreenListenersTest(Class<? extends AudioplayerActivity> screenClass, String tagLine) {
        this.screenClass = screenClass;
        this.tagLine = tagLine;
    }

    @Before
    public void setUp() throws Exception {
        run = new ScreenRun();
        run.savePlaylist(screenClass);
        screen = run.open(screenClass, 4).get();
    }

    @After
    public void tearDown() {
        run.close();
    }

    private void until(final Callable<Boolean> done) throws Exception {
        run.settle(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The extra check makes the wait last until services have handled their started
                // intents.
                return done.call() && shadowOf(run.app).peekNextStartedService() == null;
            }
        });
    }

    private void untilInfo(final String text) throws Exception {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the text and isTrackInfoSet must hold before the wait ends.
                return screen.trackInfoText.equals(text) && screen.isTrackInfoSet();
            }
        });
    }

    @Test
    public void ownListenersPlayKeepErrorsAndShowTrackInfo() throws Exception {
        if (tagLine != null)
            playKeepErrorsAndShowTags();

        // Row 1's location, list.m3u, has no tags registered, so the info falls back to the title
        // and the location.
        ScreenRun.longPress(screen, 1, 0);
        untilInfo("Track 2\nLocation: " + run.base + "list.m3u");

        // An exception registered for track3's source makes the metadata read throw, so the info
        // request fails and a toast reports it.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(run.base + "track3.mp3"),
                new IllegalArgumentException("unreadable"));
        ScreenRun.longPress(screen, 2, 0);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private void playKeepErrorsAndShowTags() throws Exception {
        ScreenRun.tap(screen, 1);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.playing(run.base + "track2.mp3");
            }
        });
        // The status line names the track that plays.
        assertEquals("Playing Track 2", ScreenRun.status(screen));

        ScreenRun.tap(screen, 3);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getLoadError turns non-null once the screen keeps the error; the status then
                // shows it.
                return screen.getLoadError() != null;
            }
        });
        assertEquals("Unable to read " + run.base + "missing.m3u", ScreenRun.status(screen));

        // Artist, genre and year are all registered; each screen shows only the one its tag line
        // names.
        DataSource track1 = DataSource.toDataSource(run.base + "track1.mp3");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist 1");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre 1");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ScreenRun.longPress(screen, 0, 0);
        untilInfo("Track 1\nArtist: Artist 1\n" + tagLine + "\nLocation: " + run.base + "track1.mp3");
    }
}
