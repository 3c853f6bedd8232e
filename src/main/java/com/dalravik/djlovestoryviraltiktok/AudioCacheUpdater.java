package com.dalravik.djlovestoryviraltiktok;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the file of the cache that asked for it, through that cache's
 * registered map where one is registered. Started with startForegroundService, it stays in the
 * foreground until its requests are done.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PACKAGE_UPDATER = "com.dalravik.djlovestoryviraltiktok.AudioCacheUpdater";

    public static final String ACTION_SET_DOWNLOADED = PACKAGE_UPDATER + ".action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = PACKAGE_UPDATER + ".broadcast.SAVED";
    public static final String BROADCAST_ERROR = PACKAGE_UPDATER + ".broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.dalravik.djlovestoryviraltiktok.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.dalravik.djlovestoryviraltiktok.extra.KEY";
    public static final String EXTRA_PATH = "com.dalravik.djlovestoryviraltiktok.extra.PATH";
    public static final String EXTRA_AUTOPLAY = "com.dalravik.djlovestoryviraltiktok.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.dalravik.djlovestoryviraltiktok.extra.AUTOPLAY_INTENT";

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, AudioCacheSaver.CHANNEL_ID)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = BROADCAST_ERROR;
        if ((filename != null) && !filename.isEmpty() && (key != null) && !key.isEmpty()
                && (path != null) && !path.isEmpty()) {
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    try {
                        cacheMap = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                cacheMap.setPath(key, path);
                cacheMap.setFlag(key, true);
                cacheMap.set(key, CacheItem.Status.DOWNLOADED);
                cacheMap.write(this, filename);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_KEY, key);
        broadcastIntent.putExtra(EXTRA_PATH, path);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            broadcastIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
