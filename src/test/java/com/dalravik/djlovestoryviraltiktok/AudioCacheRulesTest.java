/*
 * Checks the rules the cache's jobs rest on, against CacheTestSupport's local server. A text/html
 * reply and a 404 reply both end in ERROR with no file left behind. A cached entry whose file was
 * deleted is fetched anew, and a cancel stamped earlier than its request is ignored. An
 * AudioCacheMap of size 2 deletes its least recently used file.
 */
package com.dalravik.djlovestoryviraltiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the cache's jobs rest on: refused downloads, a cached flag whose file is gone,
 * and eviction.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {

    private CacheTestSupport s;

    @Before
    public void setUp() throws Exception {
        s = new CacheTestSupport();
    }

    @After
    public void tearDown() {
        s.close();
    }

    /**
     * Scans every broadcast and keeps the last ERROR; it throws NullPointerException if none was
     * sent.
     */
    private String lastErrorText() {
        Intent error = null;
        for (Intent intent : s.broadcasts) {
            if (intent.getAction().endsWith(".ERROR")) {
                error = intent;
            }
        }
        return error.getStringExtra(CacheTestSupport.EXTRA_FILE);
    }

    @Test
    public void refusedTypeAndHttpErrorEndInErrorWithoutAFile() {
        String page = s.base + "page.html";
        String path = s.download("page.html");
        assertEquals(CacheItem.Status.ERROR, s.cache.getItem(page).status);
        assertTrue(lastErrorText().contains("text/html"));
        assertEquals("audio/*", s.acceptHeaders.get(0));

        String missing = s.base + "missing.mp3";
        s.download("missing.mp3");
        assertEquals(CacheItem.Status.ERROR, s.cache.getItem(missing).status);
        // The server answers 404 to any name other than track1-9.mp3, slow.mp3 and page.html.
        assertTrue(lastErrorText().contains("404"));

        for (String uri : new String[]{page, missing}) {
            assertFalse(s.cache.isItemCached(uri));
            assertFalse(new File(s.cache.getItemPath(uri)).exists());
            assertFalse(new File(s.cache.getItemTempPath(uri)).exists());
        }
        assertTrue(Shadows.shadowOf(s.service).isForegroundStopped());
    }

    @Test
    public void cachedItemWhoseFileIsGoneIsDownloadedAgain() {
        String uri = s.base + "track1.mp3";
        String first = s.download("track1.mp3");
        assertTrue(new File(first).delete());

        String second = s.download("track1.mp3");
        // The new download is stored under a new path, and 10000 bytes is track1.mp3's size.
        assertNotEquals(first, second);
        assertEquals(10000, new File(second).length());
        // The cached flag alone is not enough; a missing file means the track is downloaded again.
        assertFalse(s.broadcastNames().contains("ALREADY_IN_CACHE"));
        assertTrue(s.cache.isItemCached(uri));
    }

    @Test
    public void cancelOlderThanTheRequestLeavesItAlone() {
        String uri = s.base + "track1.mp3";
        s.cache.downloadItem(uri, false, false, null);
        Intent request = Shadows.shadowOf(s.app).getNextStartedService();
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, s.app, FileDownloader.class);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        // This is one millisecond earlier than the request's own timestamp.
        cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, request.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0) - 1);
        // The cancel is delivered before the request, yet the request still downloads because the
        // cancel is older.
        s.start(cancel);
        s.start(request);
        s.settle();
        assertTrue(s.cache.isItemCached(uri));
    }

    @Test
    public void pastItsSizeTheLeastRecentlyUsedFileIsDeleted() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // The map holds at most 2 entries and reports each deletion as "key path success".
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void deleted(String key, String name, boolean success) {
                deleted.add(key + " " + name + " " + success);
            }
        });
        File dir = s.app.getFilesDir();
        String[] paths = new String[3];
        for (int i = 0; i < 3; i++) {
            paths[i] = new File(dir, "t" + i).getPath();
            assertTrue(new File(paths[i]).createNewFile());
        }
        map.setPath("k0", paths[0]);
        map.setFlag("k0", true);
        map.setPath("k1", paths[1]);
        map.setFlag("k1", true);
        // Reading k0 makes k1 the least recently used entry; without this read, k0 would be
        // evicted instead.
        map.get("k0");
        // Caching a third entry takes the map past its size of 2.
        map.setPath("k2", paths[2]);
        map.setFlag("k2", true);
        // Idling the main looper runs anything the eviction queued there before the checks.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // Exactly one deletion is expected, k1's, and it must have succeeded.
        assertEquals(Arrays.asList("k1 " + paths[1] + " true"), deleted);
        assertFalse(new File(paths[1]).exists());
        assertFalse(map.isCached("k1"));
        assertTrue(map.isCached("k0") && map.isCached("k2"));
        assertTrue(new File(paths[0]).exists() && new File(paths[2]).exists());
    }
}
