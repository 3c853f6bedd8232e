/*
 * Runs the same LOAD, SAVE and EXPAND checks against the four other screens' managers, one
 * parameter row each. A row gives the class name's middle part and the name of the static playlist
 * accessors, which differ between managers and are reached by reflection as "get" or "set" plus
 * that name. manager() builds the class from the row, and each test makes its own ManagerHarness
 * and closes it in finally.
 */
package com.dalravik.djlovestoryviraltiktok;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/**
 * EXPAND with save, LOAD and SAVE, and the rules of a failed or cancelled load, through each of the
 * other four screens' managers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The second value picks getCurrentPlaylist/setCurrentPlaylist or
        // getLoadedPlaylist/setLoadedPlaylist.
        return asList(new Object[][] {
                {"1597465095_34550405ab", "CurrentPlaylist"},
                {"1597465097_2fb1954376", "CurrentPlaylist"},
                {"1597465099_96e0d446ee", "LoadedPlaylist"},
                {"1597465100_84d2439b93", "LoadedPlaylist"},
        });
    }

    private final String screen;
    private final String held;

    public PlaylistManagersTest(String screen, String held) {
        this.screen = screen;
        this.held = held;
    }

    private Class<? extends IntentService> manager() throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an IntentService.
        return Class.forName("com.dalravik.djlovestoryviraltiktok.Audioplayer_" + screen + "_PlaylistManager")
                .asSubclass(IntentService.class);
    }

    private Playlist held() throws ClassNotFoundException {
        return ReflectionHelpers.callStaticMethod(manager(), "get" + held);
    }

    private void hold(Playlist playlist) throws ClassNotFoundException {
        ReflectionHelpers.callStaticMethod(manager(), "set" + held, ClassParameter.from(Playlist.class, playlist));
    }

    @Test
    public void expandLoadAndSave() throws Exception {
        ManagerHarness h = new ManagerHarness(manager());
        try {
            // The held playlist gives the title; after EXPAND the title stays "Player 1" while the
            // tracks come from the array.
            hold(new Playlist("player1", "Player 1"));
            // Cleared so the assertSame below shows that EXPAND handed its playlist to
            // AudioService.
            AudioService.onPlaylistLoaded(null);
            assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                    h.run(h.expand("player1.playlist", android.R.array.imProtocols)));
            assertEquals("Player 1", held().title);
            assertEquals("Windows Live", held().tracks.get(1).title);
            assertSame(held(), AudioService.currentPlaylist());

            // Cleared so the loaded playlist can come only from the file EXPAND saved, with its 8
            // tracks.
            hold(null);
            // createLoadIntent is static and reached by reflection, like the accessors.
            Intent load = ReflectionHelpers.callStaticMethod(manager(), "createLoadIntent",
                    ClassParameter.from(Context.class, h.app), ClassParameter.from(String.class, "player1.playlist"));
            assertEquals(asList("PLAYLIST_LOADED"), h.run(load));
            assertEquals(8, held().tracks.size());
            assertSame(held(), AudioService.currentPlaylist());

            // SAVE under a new name writes the held playlist; its second track's location is
            // "Mobile" from the array.
            assertEquals(asList("PLAYLIST_SAVED"), h.run(h.intent("SAVE", "copy.playlist")));
            assertEquals("Mobile", h.read("copy.playlist").tracks.get(1).location);
        } finally {
            h.close();
        }
    }

    @Test
    public void notAPlaylistFileIsAnErrorAndCancelAfterTheReadDropsTheLoadAndTheExpand() throws Exception {
        ManagerHarness h = new ManagerHarness(manager());
        try {
            h.notAPlaylist("list.m3u");
            // The harness puts a file that is not a playlist file under this name, so the load
            // ends in ERROR_LOADING.
            assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), h.run(h.intent("LOAD", "list.m3u")));

            Playlist shown = new Playlist("player1", "Player 1");
            hold(shown);
            AudioService.onPlaylistLoaded(null);
            // Both the load and the queued expand report cancellation, and the held playlist and
            // AudioService stay as set just above.
            assertEquals(asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), h.cancelAfterTheRead());
            assertSame(shown, held());
            assertNull(AudioService.currentPlaylist());
        } finally {
            h.close();
        }
    }
}
