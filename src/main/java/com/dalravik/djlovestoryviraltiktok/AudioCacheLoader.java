/*
 * Reads one cache file per request on the IntentService's worker thread, then registers the map it
 * read with AudioCacheService under that file's name. Each request ends with one local broadcast:
 * LOADED, FILE_NOT_FOUND or ERROR. That broadcast carries back the filename and the
 * MERGE_AND_DELETE flag, so the receiver decides what to do with the loaded map.
 */
package com.dalravik.djlovestoryviraltiktok;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads one cache file at a time and registers what it read with
 * {@link AudioCacheService#registerCacheMap(String, AudioCacheMap)} under the file's name.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PACKAGE_LOADER = "com.dalravik.djlovestoryviraltiktok.AudioCacheLoader";

    public static final String BROADCAST_LOADED = PACKAGE_LOADER + ".broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = PACKAGE_LOADER + ".broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = PACKAGE_LOADER + ".broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.dalravik.djlovestoryviraltiktok.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.dalravik.djlovestoryviraltiktok.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The result stays ERROR unless the read succeeds, which covers a null or empty filename
        // as well as any IOException other than a missing file.
        String result = BROADCAST_ERROR;
        if ((filename != null) && !filename.isEmpty()) {
            try {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
                result = BROADCAST_LOADED;
            } catch (FileNotFoundException e) {
                result = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(result);
        // Android matches an intent only when every one of its categories is in the receiver's
        // filter, so receivers must list CATEGORY_DEFAULT, as AudioplayerActivity's filter does.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // The flag is echoed unchanged and defaults to false when the request did not set it.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
