/*
 * Drives the Audioplayer_1597465100_e4329f60b0 manager, an IntentService, through a
 * ManagerHarness. Each test saves or sets up state, runs one intent and compares the list of
 * results the run returns, such as "PLAYLIST_LOADED" or "ERROR:ERROR_SAVING". setUp clears the
 * manager's current playlist and AudioService's loaded playlist, both static, so no test sees
 * another's playlist. Statuses are read back through readStatus; the last test writes them
 * straight into the manager's shared preferences.
 */
package com.dalravik.djlovestoryviraltiktok;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.RandomAccessFile;

/** The playlist jobs and their rules, through the e4329f60b0 screen's manager as a screen uses it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000.
     */
    private static final long DAY = 86400000L;
    private ManagerHarness h;

    @Before
    public void setUp() {
        h = new ManagerHarness(Audioplayer_1597465100_e4329f60b0_PlaylistManager.class);
        Audioplayer_1597465100_e4329f60b0_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
    }

    @After
    public void tearDown() {
        h.close();
    }

    private static Playlist current() {
        return Audioplayer_1597465100_e4329f60b0_PlaylistManager.getCurrentPlaylist();
    }

    private PlaylistStatus status() {
        return Audioplayer_1597465100_e4329f60b0_PlaylistManager.readStatus(h.app);
    }

    @Test
    public void loadReadsTheSavedPlaylist() throws Exception {
        // A three-track playlist is saved first, so LOAD finds it under that name.
        h.save("player5.playlist", ManagerHarness.playlist("player5", 3));

        assertEquals(asList("PLAYLIST_LOADED"),
                h.run(Audioplayer_1597465100_e4329f60b0_PlaylistManager.createLoadIntent(h.app, "player5.playlist")));
        // Index 1 is the second track of the saved three, so this proves the file's playlist
        // became the current one.
        assertEquals("http://example.com/track2.mp3", current().tracks.get(1).location);
        // The same instance, not a copy, is handed to AudioService on load.
        assertSame(current(), AudioService.currentPlaylist());
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void expandBuildsThePlaylistAndSavesIt() throws Exception {
        Playlist first = new Playlist("player5", "Player 5");
        // Set before the expand; the expanded playlist must keep index 2.
        first.currentIndex = 2;
        Audioplayer_1597465100_e4329f60b0_PlaylistManager.setCurrentPlaylist(first);

        // A platform string array resource is the source; one run yields both results, the expand
        // before the save.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                h.run(h.expand("player5.playlist", android.R.array.imProtocols)));
        Playlist expanded = current();
        // The resource yields 8 tracks; the second one's title, description, location and type are
        // checked next.
        assertEquals(8, expanded.tracks.size());
        AudioItem second = expanded.tracks.get(1);
        assertEquals(asList("Windows Live", "Mobile", "Mobile", "Windows Live"),
                asList(second.title, second.description, second.location, second.type));
        assertEquals(2, expanded.currentIndex);
        assertSame(expanded, AudioService.currentPlaylist());
        // The saved file holds all 8 tracks, so the save wrote the expanded playlist, not the one
        // set before.
        assertEquals(8, h.read("player5.playlist").tracks.size());
        // The status ends at SAVED, the last step of the run, not EXPANDED.
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void saveWritesTheCurrentPlaylistWithItsTime() throws Exception {
        Audioplayer_1597465100_e4329f60b0_PlaylistManager.setCurrentPlaylist(ManagerHarness.playlist("player5", 2));
        // Taken before SAVE, so the stored timestamp can be bracketed between this and a time
        // taken after.
        long before = System.currentTimeMillis();

        assertEquals(asList("PLAYLIST_SAVED"), h.run(h.intent("SAVE", "player5.playlist")));
        // Opens the file directly to read both its stored time and its playlist.
        Playlist.PlaylistFileTask file = new Playlist.PlaylistFileTask();
        file.open(h.app, "player5.playlist");
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        assertEquals("Track 2", file.getPlaylist(h.app).tracks.get(1).title);
    }

    /** CANCEL arrives after the file was read: the loaded result and the queued EXPAND are dropped. */
    @Test
    public void cancelWinsOverALoadedResultAndQueuedWork() throws Exception {
        Playlist shown = new Playlist("player5", "Player 5");
        Audioplayer_1597465100_e4329f60b0_PlaylistManager.setCurrentPlaylist(shown);

        // Both the load and the queued expand report cancellation, and the status keeps the later
        // of the two.
        assertEquals(asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), h.cancelAfterTheRead());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // The playlist shown before stays current and AudioService gets nothing, so the loaded
        // result was dropped.
        assertSame(shown, current());
        assertNull(AudioService.currentPlaylist());
        // The file still holds the harness's HeldPlaylist after the cancel.
        assertTrue(h.read("held.playlist") instanceof ManagerHarness.HeldPlaylist);
    }

    @Test
    public void ageCheckRejectsOldAndFutureFilesOnlyWhenOn() throws Exception {
        // Rows: a minute-old file within one day loads; with no extra the one-day default makes a
        // two-day-old file STALE; 0 turns the check off so it loads; a save time one hour ahead is
        // STALE too.
        long now = System.currentTimeMillis();
        // max age extra (null: none, one day by default), save time, result
        Object[][] cases = {
                {DAY, now - 60000L, "PLAYLIST_LOADED"},
                {null, now - 2 * DAY, "PLAYLIST_NOT_LOADED:STALE"},
                {0L, now - 2 * DAY, "PLAYLIST_LOADED"},
                {DAY, now + 3600000L, "PLAYLIST_NOT_LOADED:STALE"},
        };
        for (Object[] c : cases) {
            // Each row saves anew, then stamp sets the stored save time to the row's value.
            h.save("player5.playlist", ManagerHarness.playlist("player5", 1));
            h.stamp("player5.playlist", (Long) c[1]);
            android.content.Intent load = h.intent("LOAD", "player5.playlist");
            // With no extra the manager's default age applies, as the second row shows.
            if (c[0] != null)
                load.putExtra(ManagerHarness.EXTRA + "MAX_AGE_MILLISECS", (Long) c[0]);
            // The row itself is the failure message, so a failing case names its inputs.
            assertEquals(java.util.Arrays.toString(c), asList(c[2]), h.run(load));
        }
    }

    @Test
    public void loadFailuresAndEmptyFilenames() throws Exception {
        // A name with no file behind it gives NOT_FOUND.
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), h.run(h.intent("LOAD", "missing.playlist")));

        h.save("cut.playlist", ManagerHarness.playlist("player5", 3));
        RandomAccessFile cut = new RandomAccessFile(h.app.getFileStreamPath("cut.playlist"), "rw");
        // Cut to 20 bytes, the file exists but cannot be read whole, so the result is
        // ERROR_LOADING rather than NOT_FOUND.
        cut.setLength(20);
        cut.close();
        assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), h.run(h.intent("LOAD", "cut.playlist")));

        // Not a playlist file: the open fails without an exception.
        h.notAPlaylist("list.m3u");
        assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), h.run(h.intent("LOAD", "list.m3u")));
        // The failed open leaves the current playlist null, as setUp left it.
        assertNull(current());

        // An empty name gives an ERROR: result, not PLAYLIST_NOT_LOADED.
        assertEquals(asList("ERROR:ERROR_LOADING"), h.run(h.intent("LOAD", "")));
        // SAVE needs a current playlist, so one is set first and the error can come only from the
        // empty name.
        Audioplayer_1597465100_e4329f60b0_PlaylistManager.setCurrentPlaylist(ManagerHarness.playlist("player5", 1));
        assertEquals(asList("ERROR:ERROR_SAVING"), h.run(h.intent("SAVE", "")));
    }

    @Test
    public void arraysOfUnequalLengthAreNotExpanded() {
        Playlist first = new Playlist("player5", "Player 5");
        Audioplayer_1597465100_e4329f60b0_PlaylistManager.setCurrentPlaylist(first);
        AudioService.onPlaylistLoaded(first);

        // With this resource the expand fails, and nothing changes: the current playlist,
        // AudioService's and the file.
        assertEquals(asList("ERROR:ERROR_EXPANDING"), h.run(h.expand("player5.playlist", android.R.array.emailAddressTypes)));
        assertSame(first, current());
        assertSame(first, AudioService.currentPlaylist());
        assertFalse(h.app.getFileStreamPath("player5.playlist").exists());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // With nothing stored yet the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        // The preferences file name is the harness prefix without its last character.
        SharedPreferences prefs = h.app.getSharedPreferences(h.prefix.substring(0, h.prefix.length() - 1), 0);
        for (PlaylistStatus s : PlaylistStatus.values()) {
            // commit, not apply, writes the value before the queries below read it.
            prefs.edit().putString("STATUS", s.name()).commit();
            // Every status is checked against all three queries: EXPANDING makes all three true,
            // LOADING only the second, SAVING only the third, and any other status none.
            boolean expanding = s == PlaylistStatus.EXPANDING;
            assertEquals(s.name(), expanding, Audioplayer_1597465100_e4329f60b0_PlaylistManager.isExpanding(h.app));
            assertEquals(s.name(), expanding || s == PlaylistStatus.LOADING,
                    Audioplayer_1597465100_e4329f60b0_PlaylistManager.isLoadingOrExpanding(h.app));
            assertEquals(s.name(), expanding || s == PlaylistStatus.SAVING,
                    Audioplayer_1597465100_e4329f60b0_PlaylistManager.isSavingOrExpanding(h.app));
        }
    }
}
