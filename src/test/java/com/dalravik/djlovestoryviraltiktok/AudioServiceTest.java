/*
 * Checks that AudioService, started with a play intent for a location that the shadow media player
 * is set to fail, shows "Unable to play" with the location in a toast and stops itself.
 */
package com.dalravik.djlovestoryviraltiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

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

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anUnplayableLocationIsToldAndStops() {
        String location = "http://example.com/track9.mp3";
        // The shadow player throws this IOException when it is given this location as its data
        // source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(location), new IOException("unplayable"));

        // The service is created, then given the play intent with flags 0 and start id 1.
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class,
                AudioService.createPlayIntent(app, 0, location)).create().startCommand(0, 1);
        // Runs what the start posted to the main looper before the toast and the stop are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to play " + location, ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
