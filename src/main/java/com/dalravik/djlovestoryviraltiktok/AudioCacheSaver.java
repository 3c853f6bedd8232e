package com.dalravik.djlovestoryviraltiktok;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes one cache at a time: what {@link AudioCacheService#getCacheMap(String)} holds under the
 * file's name. Started with startForegroundService, it stays in the foreground until its requests
 * are done.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PACKAGE_SAVER = "com.dalravik.djlovestoryviraltiktok.AudioCacheSaver";

    public static final String BROADCAST_SAVED = PACKAGE_SAVER + ".broadcast.SAVED";
    public static final String BROADCAST_ERROR = PACKAGE_SAVER + ".broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.dalravik.djlovestoryviraltiktok.extra.FILENAME";

    /**
     * Notification channel created by AudioCacheService.
     */
    static final String CHANNEL_ID = "audio_cache";

    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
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
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = BROADCAST_ERROR;
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap != null) {
            try {
                cacheMap.write(this, filename);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
