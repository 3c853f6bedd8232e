package com.dalravik.djlovestoryviraltiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
    }

    private void assertPlaying(int count, String location) {
        assertEquals(count, players.size());
        ShadowMediaPlayer player = shadowOf(players.get(count - 1));
        assertEquals(DataSource.toDataSource(location), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void playsTheLocationThenTheNextTrackOfItsPlaylist() {
        Playlist playlist = ManagerHarness.playlist("player1", 2);
        AudioService.onPlaylistLoaded(playlist);
        String cached = app.getCacheDir() + "/track1.mp3";
        String next = playlist.tracks.get(1).location;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(next), new ShadowMediaPlayer.MediaInfo(1000, 0));

        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class,
                AudioService.createPlayIntent(app, 0, cached)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertPlaying(1, cached);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertPlaying(2, next);

        service.withIntent(AudioService.createStopIntent(app)).startCommand(0, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void anUnplayableLocationIsToldAndStops() {
        String location = "http://example.com/track9.mp3";
        ShadowMediaPlayer.addException(DataSource.toDataSource(location), new IOException("unplayable"));

        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class,
                AudioService.createPlayIntent(app, 0, location)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to play " + location, ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
