/*
 * Exercises AudioCacheService through the bound AudioCacheInterface that a fresh CacheTestSupport
 * sets up for each test. The tests cover downloads from the local server, cancelling, deleting by
 * intent, and switching, saving and loading named caches. A request made through the interface
 * shows up as a started-service intent. The test either hands that intent on with s.start or lets
 * s.settle deliver it. Each test then checks the statuses the listener heard, the cache's local
 * broadcasts, the files on disk and the download notification.
 */
package com.dalravik.djlovestoryviraltiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The cache's jobs, through AudioCacheService started and bound as a screen does.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheJobsTest {

    private CacheTestSupport s;

    @Before
    public void setUp() throws Exception {
        s = new CacheTestSupport();
    }

    @After
    public void tearDown() {
        // close opens the slow gate first, so a server thread still blocked in slow.mp3 is
        // released before the server stops.
        s.close();
    }

    @Test
    public void downloadShowsProgressStoresTheFileAndAutoplays() throws Exception {
        String uri = s.base + "slow.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(s.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // The call only records a started-service intent; nothing is fetched until that intent is
        // handed to its service.
        assertTrue(s.cache.downloadItem(uri, false, true, autoplay));
        s.start(shadowOf(s.app).getNextStartedService());
        // slow.mp3 sends 10000 bytes and then blocks at the gate, so the notification is caught
        // part-way, with progress above 0.
        Notification progress = s.awaitProgress();
        // The maximum is the whole 20000-byte body, the length the server declares for slow.mp3.
        assertEquals(20000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Opening the gate lets the server write the second 10000 bytes; settle then runs the
        // download to its end.
        s.slowGate.countDown();
        s.settle();

        assertTrue(s.cache.isItemCached(uri));
        assertEquals(20000, new File(s.cache.getItemPath(uri)).length());
        // The list must match exactly, so any extra or reordered status change fails the test.
        assertEquals(Arrays.asList(uri + " QUEUED", uri + " DOWNLOADING", uri + " DOWNLOADED"), s.statuses);
        assertTrue(s.broadcastNames().contains("DOWNLOADED"));
        // The cache's own broadcasts go through LocalBroadcastManager and are not in this list, so
        // the first app-wide broadcast is the autoplay PendingIntent's "play".
        assertEquals("play", shadowOf(s.app).getBroadcastIntents().get(0).getAction());
        assertNull(s.notification());

        // Asked again, it answers from the cache without a notification left up
        s.cache.downloadItem(uri, false, false, null);
        s.settle();
        assertTrue(s.broadcastNames().contains("ALREADY_IN_CACHE"));
        // A cached item starts no download service.
        assertNull(shadowOf(s.app).getNextStartedService());
        assertTrue(shadowOf(s.service).isForegroundStopped());
        assertNull(s.notification());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = s.base + "slow.mp3";
        s.cache.downloadItem(uri, false, false, null);
        s.start(shadowOf(s.app).getNextStartedService());
        // This waits until the first half has been sent, so the cancel reaches a download that is
        // running.
        assertTrue(s.slowStarted.await(10, TimeUnit.SECONDS));
        s.cache.cancelDownload(uri);
        // start reuses the service instance created for the download, because started keeps one
        // instance per class.
        s.start(shadowOf(s.app).getNextStartedService());
        // The gate is opened only after the cancel, so the server thread can finish without the
        // download completing.
        s.slowGate.countDown();
        s.settle();

        assertEquals(CacheItem.Status.CANCELLED, s.cache.getItem(uri).status);
        assertTrue(s.statuses.contains(uri + " CANCELLED"));
        assertFalse(s.cache.isItemCached(uri));
        assertFalse(new File(s.cache.getItemPath(uri)).exists());
        // Neither the final file nor the partial temp file may remain.
        assertFalse(new File(s.cache.getItemTempPath(uri)).exists());
        assertNull(s.notification());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() {
        String uri = s.base + "track1.mp3";
        // send calls onStartCommand directly and settles; track1.mp3 is 10000 bytes.
        s.send(CacheTestSupport.DOWNLOAD, CacheTestSupport.EXTRA_FROM_URI, uri);
        String path = s.cache.getItemPath(uri);
        assertTrue(new File(path).exists());

        s.send(CacheTestSupport.DELETE, CacheTestSupport.EXTRA_FROM_URI, uri);
        assertFalse(new File(path).exists());
        assertFalse(s.cache.isItemCached(uri));
        assertTrue(s.statuses.contains(uri + " READY"));
        assertTrue(s.broadcastNames().contains("DELETED"));
    }

    @Test
    public void switchingCachesSavesTheFirstAndLoadsItBack() {
        String uri = s.base + "track1.mp3";
        // Downloaded before any cache is selected: the first cache selected keeps it
        String path = s.download("track1.mp3");
        s.cache.selectCache("A");
        s.settle();
        assertTrue(s.cache.isItemCached(uri));
        s.cache.selectCache("B");
        s.settle();
        // B has no entry for the uri at all, not even an uncached one.
        assertFalse(s.cache.containsItem(uri));

        // Only A's file holds it now, as after a restart
        AudioCacheService.registerCacheMap("A", null);
        s.cache.selectCache("A");
        s.settle();
        assertTrue(s.cache.isItemCached(uri));
        assertEquals(path, s.cache.getItemPath(uri));
        assertTrue(s.broadcastNames().contains("LOADED"));
    }

    @Test
    public void downloadFinishingAfterSwitchIsRecordedInItsOwnCache() throws Exception {
        String uri = s.base + "track2.mp3";
        s.cache.selectCache("A");
        s.settle();
        s.cache.downloadItem(uri, false, false, null);
        // The request is taken but held back, so the download only runs after the switch to B.
        Intent request = shadowOf(s.app).getNextStartedService();
        s.cache.selectCache("B");
        s.settle();
        s.start(request);
        s.settle();

        assertFalse(s.cache.containsItem(uri));
        AudioCacheMap a = AudioCacheMap.read(s.app, "A");
        assertTrue(a.isCached(uri));
        // track2.mp3 is 2 * 10000 = 20000 bytes.
        assertEquals(20000, new File(a.getPath(uri)).length());
        assertTrue(s.broadcastNames().contains("DOWNLOADED"));
        assertNull(s.notification());
    }

    @Test
    public void requestLoadMergesAnotherCacheAndDeletesItsFile() {
        String uri = s.base + "track3.mp3";
        s.cache.selectCache("A");
        s.settle();
        s.download("track3.mp3");
        s.cache.selectCache("B");
        s.settle();
        // Switching away from A has written A's map to a private file named "A".
        assertTrue(s.app.getFileStreamPath("A").exists());

        s.cache.requestLoad("A");
        s.settle();
        assertTrue(s.cache.isItemCached(uri));
        assertFalse(s.app.getFileStreamPath("A").exists());
        assertTrue(s.broadcastNames().contains("LOADED"));
    }
}
