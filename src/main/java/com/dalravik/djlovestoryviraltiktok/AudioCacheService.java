package com.dalravik.djlovestoryviraltiktok;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service to download and cache audio files.
 * Does not perform actual playback.
 * @see #downloadItem(String, boolean, boolean, PendingIntent)
 * @see #cancelDownload(String)
 * @see #deleteItem(String)
 * @see #selectCache(String)
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Name of the shared preferences used by this service.
     * {@value}
     */
    private static final String ID_CLASS = "AudioCacheService";

    /**
     * Preference key prefix marking a cache file as not found.
     * {@value}
     */
    private static final String KEY_PREFIX_NOTFOUND = "notfound_";

    /**
     * Notification channel for download progress.
     * {@value}
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Prefix for file downloader actions and broadcasts.
     * {@value}
     */
    private static final String PACKAGE_FILE_DOWNLOADER = "com.dalravik.djlovestoryviraltiktok.FileDownloader";

    private static final String ACTION_CANCEL_DOWNLOAD = PACKAGE_FILE_DOWNLOADER + ".action.CANCEL";
    private static final String ACTION_SET_DOWNLOADED =
            "com.dalravik.djlovestoryviraltiktok.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String ACTION_START = "com.dalravik.djlovestoryviraltiktok.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.dalravik.djlovestoryviraltiktok.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.dalravik.djlovestoryviraltiktok.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.dalravik.djlovestoryviraltiktok.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.dalravik.djlovestoryviraltiktok.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.dalravik.djlovestoryviraltiktok.AudioCache.action.DELETE";

    private static final String NAME_BROADCAST_STATUS_CHANGE =
            "com.dalravik.djlovestoryviraltiktok.AudioCache.broadcast.STATUS_CHANGE";
    private static final String NAME_BROADCAST_ALREADY_IN_CACHE =
            "com.dalravik.djlovestoryviraltiktok.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String NAME_BROADCAST_DOWNLOADED =
            "com.dalravik.djlovestoryviraltiktok.AudioCache.broadcast.DOWNLOADED";
    private static final String NAME_BROADCAST_DOWNLOADING =
            "com.dalravik.djlovestoryviraltiktok.AudioCache.broadcast.DOWNLOADING";
    private static final String NAME_BROADCAST_DELETED =
            "com.dalravik.djlovestoryviraltiktok.AudioCache.broadcast.DELETED";
    private static final String NAME_BROADCAST_ERROR =
            "com.dalravik.djlovestoryviraltiktok.AudioCache.broadcast.ERROR";
    private static final String NAME_BROADCAST_LOADED =
            "com.dalravik.djlovestoryviraltiktok.AudioCache.broadcast.LOADED";
    private static final String NAME_BROADCAST_SAVED =
            "com.dalravik.djlovestoryviraltiktok.AudioCache.broadcast.SAVED";
    private static final String NAME_BROADCAST_CANCELLED =
            "com.dalravik.djlovestoryviraltiktok.AudioCache.broadcast.CANCELLED";

    private static final String EXTRA_STATUS = "com.dalravik.djlovestoryviraltiktok.extra.STATUS";
    private static final String EXTRA_FILE = "com.dalravik.djlovestoryviraltiktok.extra.FILE";
    private static final String EXTRA_FILENAME = "com.dalravik.djlovestoryviraltiktok.extra.FILENAME";
    private static final String EXTRA_FROM_URI = "com.dalravik.djlovestoryviraltiktok.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dalravik.djlovestoryviraltiktok.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.dalravik.djlovestoryviraltiktok.extra.ERROR_MESSAGE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.dalravik.djlovestoryviraltiktok.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.dalravik.djlovestoryviraltiktok.extra.KEY";
    private static final String EXTRA_PATH = "com.dalravik.djlovestoryviraltiktok.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.dalravik.djlovestoryviraltiktok.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.dalravik.djlovestoryviraltiktok.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE = "com.dalravik.djlovestoryviraltiktok.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.dalravik.djlovestoryviraltiktok.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.dalravik.djlovestoryviraltiktok.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.dalravik.djlovestoryviraltiktok.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dalravik.djlovestoryviraltiktok.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.dalravik.djlovestoryviraltiktok.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_PROGRESS_BYTES = "com.dalravik.djlovestoryviraltiktok.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.dalravik.djlovestoryviraltiktok.extra.TOTAL_BYTES";

    /**
     * Registry of cache maps by their key.
     */
    private static Map<String, AudioCacheMap> cacheMapRegistry;

    /**
     * Register a cache map under the specified key.
     * @param key - The key to register the cache map under
     * @param cacheMap - The cache map instance. Use null to remove it
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        // Null and empty keys are ignored, so nothing is ever registered or removed under an empty
        // name.
        if ((key != null) && (key.length() > 0)) {
            if (cacheMapRegistry == null) {
                cacheMapRegistry = new ConcurrentHashMap<>();
            }
            // Note: ConcurrentHashMap does not accept null values
            if (cacheMap != null) {
                // Putting under an existing key replaces the map registered there before.
                cacheMapRegistry.put(key, cacheMap);
            } else {
                cacheMapRegistry.remove(key);
            }
        }
    }

    /**
     * Return a registered cache map by its key.
     * @param key - The key used to retrieve the cache instance
     * @return The cache instance, or null if not registered under the specified key
     */
    public static AudioCacheMap getCacheMap(String key) {
        if ((key != null) && (key.length() > 0) && (cacheMapRegistry != null)) {
            return cacheMapRegistry.get(key);
        }
        return null;
    }

    /**
     * Mark a cache as not found so that a merge request for it is skipped next time.
     * @param context - The context
     * @param cacheFilename - The cache file name
     */
    private static void markNotFound(Context context, String cacheFilename) {
        // An empty name is never marked, so no preference key consists of the prefix alone.
        if ((cacheFilename == null) || (cacheFilename.length() <= 0)) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(ID_CLASS, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean(KEY_PREFIX_NOTFOUND + cacheFilename, true);
                editor.apply();
            }
        }
    }

    /**
     * Default cache size.
     * @return Default cache size (1024)
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * The key of the current cache.
     */
    private String currentCacheKey = "";

    /**
     * Key of the cache whose loading was deferred; empty if none.
     */
    private String pendingLoadKey = "";

    /**
     * Listener for deletion results of the cache map.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void deleted(String key, String name, boolean success) {
            if (success) {
                broadcastDeleted(key, name);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, name));
            }
        }
    };

    /**
     * Current audio item cache map.
     * @see #currentCacheKey
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Optional listener that gets notified of item status changes.
     */
    private AudioCacheInterface.StatusListener externalStatusListener;

    /**
     * Status listener attached to the cache maps.
     * Records the change time, broadcasts the change locally and forwards it to the external listener
     */
    private AudioCacheInterface.StatusListener statusBroadcaster = new AudioCacheInterface.StatusListener() {
        @Override
        public void set(String key, CacheItem.Status status) {
            // Every status change moves lastChangeTime past lastSaveTime, which makes
            // saveCurrentCache write the cache the next time it runs.
            lastChangeTime = System.currentTimeMillis();
            // Always broadcast locally
            Intent intent = new Intent();
            intent.setAction(NAME_BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);
            // Check if a listener is set
            if (externalStatusListener != null) {
                externalStatusListener.set(key, status);
            }
        }
    };

    /**
     * Receiver for file download broadcasts.
     * Receives associated broadcasts and passes through important information to the audio cache
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Keyword for download finished broadcasting
         * {@value}
         */
        private static final String NAME_BROADCAST_DOWNLOADED =
                PACKAGE_FILE_DOWNLOADER + ".broadcast.DOWNLOADED";

        /**
         * Keyword for download started broadcasting
         * {@value}
         */
        private static final String NAME_BROADCAST_STARTED =
                PACKAGE_FILE_DOWNLOADER + ".broadcast.DOWNLOADING";

        /**
         * Keyword for file progress broadcasting
         * {@value}
         */
        private static final String NAME_BROADCAST_PROGRESS =
                PACKAGE_FILE_DOWNLOADER + ".broadcast.PROGRESS";

        /**
         * Keyword for cancelled file broadcasting
         * {@value}
         */
        private static final String NAME_BROADCAST_CANCELLED =
                PACKAGE_FILE_DOWNLOADER + ".broadcast.CANCELLED";

        /**
         * Keyword for error downloading broadcasting
         * {@value}
         */
        private static final String NAME_BROADCAST_ERROR =
                PACKAGE_FILE_DOWNLOADER + ".broadcast.ERROR";

        /**
         * On receiving an associated broadcast, determines the cache and relays the message.
         * Items that belong neither to the current cache nor to the current cache map are ignored
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Check the cache to attach this message to
            String cacheKey = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // The downloader echoes back the cache key it was given, so a result for a cache that
            // is no longer current is still accepted when its item is present in the current map.
            boolean isCurrentCache = ((cacheKey != null) && cacheKey.equals(currentCacheKey));
            if (NAME_BROADCAST_STARTED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentCache || cacheMap.containsKey(key)) {
                        String name = intent.getStringExtra(EXTRA_TO_PATH);
                        // Download started
                        cacheMap.set(key, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(key);
                        // Relay broadcast
                        broadcastDownloading(key, name);
                    }
                }
            }
            if (NAME_BROADCAST_DOWNLOADED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentCache || cacheMap.containsKey(key)) {
                        String name = intent.getStringExtra(EXTRA_TO_PATH);
                        // Download finished
                        cacheMap.setFlag(key, true);
                        cacheMap.set(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignore
                                }
                            }
                        }
                        // These values are read before the key is removed from pendingDownloads,
                        // since the removal below would make isPendingDownload false.
                        boolean isPendingDownload = isPendingDownload(key);
                        boolean killService = (isCurrentCache || isPendingDownload);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Relay broadcast
                        broadcastDownloaded(key, name);
                        // Each finished, cancelled or failed download lowers the count by one; the
                        // cache is saved and the foreground notification removed only when it
                        // reaches zero, and it is clamped at zero so extra results cannot drive it
                        // negative.
                        if (killService) {
                            // Stop foreground service
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a cache that is not current this runs even when the item is unknown to
                    // the current map; AudioCacheUpdater records the download in that other
                    // cache's file.
                    if (!isCurrentCache) {
                        // Forward message to the updater of the other cache
                        String name = intent.getStringExtra(EXTRA_TO_PATH);
                        if ((cacheKey != null) && !cacheKey.isEmpty()
                                && (key != null) && !key.isEmpty() &&
                                (name != null) && !name.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    ACTION_SET_DOWNLOADED,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // The copied extras carry the autoplay flag and intent through to
                            // the updater.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheKey);
                            updateIntent.putExtra(EXTRA_KEY, key);
                            updateIntent.putExtra(EXTRA_PATH, name);
                            // startForegroundService is used because this request can be made
                            // while the app is in the background on API 26 and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }
            if (NAME_BROADCAST_PROGRESS.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentCache || cacheMap.containsKey(key)) {
                        // Update the download progress in the notification only,
                        // no need to store the individual progress amount
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String name = intent.getStringExtra(EXTRA_TO_PATH);
                        // Only the last path segment is shown; for example "/data/cache/a.mp3"
                        // shows as "a.mp3". A backslash is tried only when no forward slash
                        // exists.
                        if (name != null) {
                            int slashIndex = name.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = name.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                name = name.substring(slashIndex + 1);
                            }
                        } else {
                            name = "";
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(name).setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if (NAME_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentCache || cacheMap.containsKey(key)) {
                        // Download cancelled
                        cacheMap.set(key, CacheItem.Status.CANCELLED);
                        if (isCurrentCache || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Stop foreground service
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if (NAME_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentCache || cacheMap.containsKey(key)) {
                        // Download error
                        cacheMap.set(key, CacheItem.Status.ERROR);
                        // Relay broadcast
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((message != null) && (message.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(AudioCacheService.NAME_BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The downloader's message is put under EXTRA_FILE, not
                            // EXTRA_ERROR_MESSAGE, so listeners read the text from the file extra
                            // for this broadcast.
                            errorIntent.putExtra(EXTRA_FILE, message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentCache || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Stop foreground service
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver for audio cache saver broadcasts.
     * Relays the result and starts a deferred load if one is pending
     * @see AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Keyword for successful saving
         * {@value}
         */
        private static final String NAME_BROADCAST_SAVED =
                "com.dalravik.djlovestoryviraltiktok.AudioCacheSaver.broadcast.SAVED";

        /**
         * Keyword for cancelled saving
         * {@value}
         */
        private static final String NAME_BROADCAST_CANCELLED =
                "com.dalravik.djlovestoryviraltiktok.AudioCacheSaver.broadcast.CANCELLED";

        /**
         * Keyword for error broadcast
         * {@value}
         */
        private static final String NAME_BROADCAST_ERROR =
                "com.dalravik.djlovestoryviraltiktok.AudioCacheSaver.broadcast.ERROR";

        /**
         * On receiving an associated broadcast, relays the message and starts a pending load if applicable
         * @see #savingFileName
         * @see #pendingLoadKey
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (NAME_BROADCAST_SAVED.equals(action)) {
                // A save was successful
                String key = intent.getStringExtra(EXTRA_FILENAME);
                // Only the result for the save in progress counts; a late result for an earlier
                // filename is ignored and leaves savingFileName in place.
                if ((key != null) && key.equals(savingFileName)) {
                    // Recording the time the save started makes hasChangedSinceSave false until the
                    // next status change, and true for a change made while the file was written.
                    lastSaveTime = savingStartTime;
                    // Relay message
                    broadcastSaved(key);
                    savingFileName = "";
                    // Check for a stalled load request
                    if ((pendingLoadKey != null) && (pendingLoadKey.length() > 0)) {
                        loadCache(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
                return;
            }
            if (NAME_BROADCAST_CANCELLED.equals(action)) {
                // The save operation was cancelled
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if ((key != null) && key.equals(savingFileName)) {
                    // Relay message
                    broadcastCancelled(key);
                    savingFileName = "";
                    // Check for a stalled load request
                    if ((pendingLoadKey != null) && (pendingLoadKey.length() > 0)) {
                        loadCache(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
                return;
            }
            if (NAME_BROADCAST_ERROR.equals(action)) {
                // Saving failed
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if ((key != null) && key.equals(savingFileName)) {
                    // Relay message
                    broadcastError();
                    savingFileName = "";
                    // Check for a stalled load request
                    if ((pendingLoadKey != null) && (pendingLoadKey.length() > 0)) {
                        loadCache(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Receiver for audio cache loader broadcasts.
     * Replaces the current cache with the successfully loaded version, or merges a loaded cache
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Keyword for successful loading
         * {@value}
         */
        private static final String NAME_BROADCAST_LOADED =
                "com.dalravik.djlovestoryviraltiktok.AudioCacheLoader.broadcast.LOADED";

        /**
         * Keyword for not-found broadcast
         * {@value}
         */
        private static final String NAME_BROADCAST_FILE_NOT_FOUND =
                "com.dalravik.djlovestoryviraltiktok.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

        /**
         * Keyword for cancelled loading
         * {@value}
         */
        private static final String NAME_BROADCAST_CANCELLED =
                "com.dalravik.djlovestoryviraltiktok.AudioCacheLoader.broadcast.CANCELLED";

        /**
         * Keyword for error loading broadcast
         * {@value}
         */
        private static final String NAME_BROADCAST_ERROR =
                "com.dalravik.djlovestoryviraltiktok.AudioCacheLoader.broadcast.ERROR";

        /**
         * On receiving an associated broadcast, switches or merges the cache accordingly
         * @see #loadingFileName
         * @see #currentCacheKey
         * @see #cacheMap
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (NAME_BROADCAST_LOADED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if ((key != null) && (key.length() > 0)) {
                    // A merge result takes this branch whether or not the key is the current
                    // cache; when mergeCaches fails nothing is relayed and loadingFileName is left
                    // unchanged.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Merge the loaded cache into the current one and delete its file
                        if (mergeCaches(key)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                            return;
                        }
                    } else if (key.equals(currentCacheKey)) {
                        // Switch the current cache map
                        switchCache(key, true);
                        if (key.equals(pendingLoadKey)) {
                            pendingLoadKey = "";
                        }
                        // Relay message
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                        loadingFileName = "";
                    }
                }
                return;
            }
            if (NAME_BROADCAST_CANCELLED.equals(action)) {
                // The load operation was cancelled
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if ((key != null) && key.equals(loadingFileName)) {
                    // Relay message
                    broadcastCancelled(key);
                    loadingFileName = "";
                }
                return;
            }
            if (NAME_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                // There is nothing to load
                String key = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing merge source is remembered so that requestLoad never asks for it
                // again.
                if (merge) {
                    // Remember the not-found status
                    markNotFound(AudioCacheService.this, key);
                } else if ((key != null) && key.equals(loadingFileName)) {
                    // Relay message
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if (NAME_BROADCAST_ERROR.equals(action)) {
                // Loading failed
                String key = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (merge) {
                    // Nothing to do for a failed merge
                } else if ((key != null) && key.equals(loadingFileName)) {
                    // Relay message
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
        }
    }

    /**
     * Receiver for audio cache updater broadcasts.
     * Handles downloads that were recorded on behalf of other caches
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Keyword for successful processing finished
         * {@value}
         */
        private static final String NAME_BROADCAST_SAVED =
                "com.dalravik.djlovestoryviraltiktok.AudioCacheUpdater.broadcast.SAVED";

        /**
         * Keyword for cancelled saving
         * {@value}
         */
        private static final String NAME_BROADCAST_CANCELLED =
                "com.dalravik.djlovestoryviraltiktok.AudioCacheUpdater.broadcast.CANCELLED";

        /**
         * Keyword for error broadcast
         * {@value}
         */
        private static final String NAME_BROADCAST_ERROR =
                "com.dalravik.djlovestoryviraltiktok.AudioCacheUpdater.broadcast.ERROR";

        /**
         * On receiving an associated broadcast, finishes the pending download and decreases
         * the count of active downloads
         * @see #saveCurrentCache()
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (NAME_BROADCAST_SAVED.equals(action)) {
                // A save was successful
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key == null) || (key.length() <= 0)) {
                    return;
                }
                String path = intent.getStringExtra(EXTRA_PATH);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // ignore
                        }
                    }
                }
                // A key that is not pending belongs to a download this service did not put in the
                // foreground, so it is relayed without changing activeDownloadCount.
                if (!isPendingDownload(key)) {
                    // Start-and-forget download that succeeded
                    broadcastDownloaded(key, path);
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                // Relay broadcast
                broadcastDownloaded(key, path);
                // Stop foreground service
                activeDownloadCount--;
                if (activeDownloadCount <= 0) {
                    activeDownloadCount = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
                return;
            }
            if (NAME_BROADCAST_CANCELLED.equals(action)) {
                // The save operation was cancelled
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key == null) || (key.length() <= 0)) {
                    return;
                }
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Stop foreground service
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                return;
            }
            if (NAME_BROADCAST_ERROR.equals(action)) {
                // Saving failed
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key == null) || (key.length() <= 0)) {
                    return;
                }
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Stop foreground service
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Time of the last detected state change in the current cache.
     * If later than {@link #lastSaveTime}, a save is advisable
     */
    private long lastChangeTime;

    /**
     * Start time of the last successful save.
     */
    private long lastSaveTime;

    /**
     * Time the save in progress was started.
     */
    private long savingStartTime;

    /**
     * Current cache filename being saved.
     * If not empty, a saving operation is in progress
     */
    private String savingFileName;

    /**
     * Current cache filename being loaded.
     * If not empty, a loading operation is in progress
     */
    private String loadingFileName;

    /**
     * Keys of the items whose download is currently in progress.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of downloads for which the service was put into the foreground.
     */
    private int activeDownloadCount;

    /**
     * Local broadcaster for the service's broadcasts and receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Receiver for file downloader broadcasts.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Receiver for audio cache loader broadcasts.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Receiver for audio cache saver broadcasts.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Receiver for audio cache updater broadcasts.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Shared builder for the download notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Manager for the download progress notifications.
     */
    private NotificationManager notificationManager;

    /**
     * Return a binder for this service.
     * @param intent - The intent that was used to bind this service
     * @return A new binder for this service
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Set up the notification channel, the cache map and the broadcast receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The maps find their cache directory on external storage through the app's context
        AudioCacheMap.setContext(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A map left EMPTY or null is replaced by a fresh default map so the service always starts
        // with a usable cache map that has the status listener attached.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            // Create a default map
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusBroadcaster;

        // Start the download and status receivers
        if (downloaderReceiver == null) {
            IntentFilter downloadIntentFilter =
                    new IntentFilter(FileDownloaderReceiver.NAME_BROADCAST_DOWNLOADED);
            downloadIntentFilter
                    .addAction(FileDownloaderReceiver.NAME_BROADCAST_STARTED);
            downloadIntentFilter
                    .addAction(FileDownloaderReceiver.NAME_BROADCAST_PROGRESS);
            downloadIntentFilter
                    .addAction(FileDownloaderReceiver.NAME_BROADCAST_CANCELLED);
            downloadIntentFilter
                    .addAction(FileDownloaderReceiver.NAME_BROADCAST_ERROR);
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloadIntentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter =
                    new IntentFilter(AudioCacheSaverReceiver.NAME_BROADCAST_SAVED);
            saverIntentFilter
                    .addAction(AudioCacheSaverReceiver.NAME_BROADCAST_CANCELLED);
            saverIntentFilter
                    .addAction(AudioCacheSaverReceiver.NAME_BROADCAST_ERROR);
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
            // savingFileName and loadingFileName start empty here so the equals checks in the
            // receivers and in loadCache never meet a null.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter =
                    new IntentFilter(AudioCacheLoaderReceiver.NAME_BROADCAST_LOADED);
            loaderIntentFilter
                    .addAction(AudioCacheLoaderReceiver.NAME_BROADCAST_FILE_NOT_FOUND);
            loaderIntentFilter
                    .addAction(AudioCacheLoaderReceiver.NAME_BROADCAST_CANCELLED);
            loaderIntentFilter
                    .addAction(AudioCacheLoaderReceiver.NAME_BROADCAST_ERROR);
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter =
                    new IntentFilter(AudioCacheUpdaterReceiver.NAME_BROADCAST_SAVED);
            updaterIntentFilter
                    .addAction(AudioCacheUpdaterReceiver.NAME_BROADCAST_CANCELLED);
            updaterIntentFilter
                    .addAction(AudioCacheUpdaterReceiver.NAME_BROADCAST_ERROR);
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    /**
     * Unregister the receivers, save the current cache if it changed and detach the cache map.
     */
    @Override
    public void onDestroy() {
        // Destroy broadcast receivers
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saving runs after the receivers are unregistered, so the result of this save is never
        // relayed; the save is skipped if nothing changed.
        saveCurrentCache();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Setting cacheMap to null detaches the listeners so a map still held in the static
        // registry no longer calls back into this destroyed service.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Respond to a start service request
     * @return START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // A null intent or action throws NullPointerException; with START_NOT_STICKY the system
        // does not restart the service with a null intent.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do
        } else {
            if (action.equals(ACTION_SAVE_CACHE)) {
                // If a filename was specified, use that, otherwise save the current cache
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (((filename == null) || (filename.length() == 0))
                        && (currentCacheKey != null) && (currentCacheKey.length() > 0)) {
                    filename = currentCacheKey;
                }
                // With ONLY_IF_CHANGED set, the save is skipped unless a status change came after
                // the last successful save.
                if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangedSinceSave()) {
                    saveCache(filename);
                }
            } else {
                if (action.equals(ACTION_LOAD_CACHE)) {
                    // If no filename was specified, reload the current cache
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (((filename == null) || (filename.length() == 0))
                            && (currentCacheKey != null) && (currentCacheKey.length() > 0)) {
                        filename = currentCacheKey;
                    }
                    loadCache(filename);
                } else {
                    if (action.equals(ACTION_SET_ITEM)) {
                        // Not handled
                    } else {
                        if (action.equals(ACTION_DOWNLOAD)) {
                            // Download an item
                            downloadItem(intent.getStringExtra(EXTRA_FROM_URI),
                                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
                        } else {
                            if (action.equals(ACTION_DELETE)) {
                                // Delete an item
                                deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
                            }
                        }
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * @param intent - The intent that was used to bind this service
     * @return true, so that onRebind() gets called on later binds
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }

    /**
     * Put the service into the foreground with the specified notification and count the download.
     * @param notification - The notification to show
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Start loading the specified cache in the background.
     * Does nothing if the same cache is already being loaded
     * @param cacheKey - The key of the cache to be loaded
     */
    void loadCache(String cacheKey) {
        // A second request for the cache that is already loading is dropped; loadingFileName is
        // set before startService so duplicates are caught straight away.
        if ((cacheKey == null) || (cacheKey.length() <= 0) || cacheKey.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, cacheKey);
        loadingFileName = cacheKey;
        startService(intent);
        // Forget any pending load
        if (cacheKey.equals(pendingLoadKey)) {
            pendingLoadKey = "";
        }
    }

    /**
     * Update the progress of a cached item.
     * @param key - The key of the item to update
     * @param progress - The progress value to assign
     * @see #setItemProgressAndStatus(String, int, CacheItem.Status)
     */
    @Override
    public void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.set(key, progress);
        }
    }

    /**
     * Update the progress and status of a cached item.
     * @param key - The key of the item to update
     * @param progress - The progress value to assign
     * @param status - The status value to assign
     * @see #setItemProgress(String, int)
     */
    @Override
    public void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.set(key, progress, status);
        }
    }

    /**
     * Update the status of a cached item.
     * @param key - The key of the item to update
     * @param status - The status value to assign
     */
    @Override
    public void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.set(key, status);
        }
    }

    /**
     * Update the flag of a cached item.
     * @param key - The key of the item to update
     * @param flag - The flag value to assign
     */
    @Override
    public void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Start downloading the specified item into the current cache.
     * @param key - The URI of the item to download
     * @param overwrite - true to download even if the item is already cached
     * @param autoplay - Whether the autoplay intent should be sent once the download finished
     * @param autoplayIntent - The intent to send for autoplay, may be null
     * @return true if the item is already cached or being downloaded, or the download was started
     */
    public boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending returns before the foreground call, so a repeated request neither
        // starts a second download nor raises activeDownloadCount a second time.
        if (isPendingDownload(key)) {
            return true;
        }
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            if (!overwrite && cacheMap.isCached(key)) {
                String path = cacheMap.getPath(key);
                // The map can say cached while the file is gone; only an existing file counts,
                // otherwise the item is downloaded again to a newly generated path.
                if (new File(path).exists()) {
                    cacheMap.set(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            if (StorageHelper.isStorageWritable()) {
                // The service enters the foreground and activeDownloadCount rises only here, for a
                // download that is started and whose result lowers the count again.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                cacheMap.set(key, CacheItem.Status.QUEUED);
                new File(cacheMap.getCachePath()).mkdirs();
                String path = cacheMap.generatePath(key);
                cacheMap.setPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(key));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The current cache key travels with the request so that a result arriving after a
                // cache switch can be routed to the cache that asked for it.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentCacheKey);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader is always told not to overwrite, whatever the caller passed; the
                // overwrite argument only decides whether the cached check above is skipped.
                intent.putExtra(EXTRA_OVERWRITE, false);
                // text/html is refused so that an error page served in place of the audio is not
                // stored as the cached file.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(intent);
                // The key is added to pendingDownloads only after startService, and the
                // downloader's STARTED broadcast adds it again; the set ignores the duplicate.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Start downloading the specified item without overwriting and without autoplay.
     * @param key - The URI of the item to download
     * @return see {@link #downloadItem(String, boolean, boolean, PendingIntent)}
     */
    public boolean startDownload(String key) {
        return downloadItem(key, false, false, null);
    }

    /**
     * Cancel the download of the specified item if it is queued or downloading.
     * @param key - The URI of the item
     */
    public void cancelDownload(String key) {
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            CacheItem.Status status = cacheMap.getStatus(key);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                Intent intent = new Intent(ACTION_CANCEL_DOWNLOAD, null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentCacheKey);
                startService(intent);
            }
        }
    }

    /**
     * Delete the cached file of the specified item.
     * @param key - The URI of the item
     * @return true if the item was cached and its deletion was handled
     */
    public boolean deleteItem(final String key) {
        if ((cacheMap != null) && (key != null) && (key.length() > 0) && StorageHelper.isStorageWritable()
                && cacheMap.isCached(key)) {
            final String path = cacheMap.getPath(key);
            if ((path != null) && (path.length() > 0)) {
                if (new File(path).exists()) {
                    // The deletion runs in the background; the callback clears the cached flag and
                    // resets the status only if the file was actually removed.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean success) {
                            if (success) {
                                cacheMap.setFlag(key, false);
                                cacheMap.set(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                                return;
                            }
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(new String[]{path});
                } else {
                    cacheMap.setFlag(key, false);
                    cacheMap.set(key, CacheItem.Status.READY);
                }
            }
            // Returns true once the deletion has been started or the missing file handled, before
            // the background deletion reports its result.
            return true;
        }
        return false;
    }

    /**
     * Test that a cache item with the specified key exists.
     * @param key - The key for which to look up the item
     * @return true if the cache currently contains the specified item, false if not
     */
    @Override
    public boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.containsKey(key);
        }
        return false;
    }

    /**
     * Test that the item with the specified key is cached.
     * @param key - The key for which to look up the item
     * @return true if the item is cached, false if not or if there is no cache map
     */
    @Override
    public boolean isItemCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    /**
     * Get the item for the specified key.
     * @param key - The key for which to look up the item
     * @return The item, or an empty item if there is no cache map
     */
    @Override
    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.get(key);
        }
        return CacheItem.getEmptyObject();
    }

    /**
     * Get the local path of the item with the specified key.
     * @param key - The key for which to look up the item
     * @return The cached item local path, or empty if there is no cache map
     */
    @Override
    public String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        } else {
            return "";
        }
    }

    /**
     * Get the temporary path of the item with the specified key.
     * @param key - The key for which to look up the item
     * @return The item's temporary local path, or empty if there is no cache map
     */
    @Override
    public String getItemTempPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(key);
        } else {
            return "";
        }
    }

    /**
     * Return the directory path that the cache is currently using.
     * @return The current cache path, or empty if there is no cache map
     */
    @Override
    public String getCachePath() {
        if (cacheMap != null) {
            return cacheMap.getCachePath();
        }
        return "";
    }

    /**
     * Select the specified cache for use.
     * Registers and saves the previously current cache before switching
     * @param cacheKey - The key of the cache to select
     */
    @Override
    public void selectCache(String cacheKey) {
        // Throws NullPointerException on a null key; an empty key is ignored and leaves the
        // current cache unchanged.
        if (cacheKey.length() > 0) {
            if (cacheMap != null) {
                if (cacheKey.equals(currentCacheKey)) {
                    return;
                }
                // With no current key the unsaved default map is merged into the selected cache
                // rather than saved under an empty name, which startSaving would reject anyway.
                if ((currentCacheKey == null) || (currentCacheKey.length() <= 0)) {
                    // No previous cache, so keep its contents in the selected one
                    switchCache(cacheKey, true);
                    return;
                }
                // Remember the cache by its filename in the registry and save it
                registerCacheMap(currentCacheKey, cacheMap);
                saveCache(currentCacheKey);
            }
            switchCache(cacheKey, false);
        }
    }

    /**
     * Set the listener that is told of item status changes.
     * @param listener - The listener, or null for none
     */
    @Override
    public void setStatusListener(AudioCacheInterface.StatusListener listener) {
        externalStatusListener = listener;
    }

    /**
     * Test whether the specified item is pending download.
     * @param key - The key for which to look up the item
     * @see #pendingDownloads
     */
    boolean isPendingDownload(String key) {
        return ((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
    }

    /**
     * Broadcast an error message for the specified file.
     * @param file - The file the error refers to
     * @param message - The error message
     */
    void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(NAME_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Request the specified cache to be loaded and merged into the current one in the background,
     * unless it was marked as not found or is the current cache.
     * @param key - The filename of the cache to merge
     */
    @Override
    public void requestLoad(String key) {
        // Throws NullPointerException on a null key.
        if (key.length() > 0) {
            // Check whether the cache was already marked as not found
            boolean notFound = false;
            SharedPreferences preferences = getSharedPreferences(ID_CLASS, Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean(KEY_PREFIX_NOTFOUND + key, false);
            }
            // The current cache is never merged into itself; a cache marked as not found is never
            // requested again.
            if (!notFound && !key.equals(currentCacheKey)) {
                // Start the background process
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, key);
                // The loaded cache gets merged and its file deleted
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Merge the registered cache map with the specified key into the current one,
     * then delete its file, mark it as not found and unregister it.
     * @param key - The key of the loaded cache
     * @return true if the cache was registered and got merged
     */
    private boolean mergeCaches(String key) {
        if ((key != null) && (key.length() > 0) && !key.equals(currentCacheKey)) {
            AudioCacheMap loadedMap = getCacheMap(key);
            // Merging works only if the loaded map was registered under its key; otherwise false
            // is returned and nothing changes.
            if (loadedMap != null) {
                loadedMap.deleteListener = deleteListener;
                loadedMap.statusListener = statusBroadcaster;
                if ((loadedMap != cacheMap) && (cacheMap != null)) {
                    // The current map's entries are merged into the loaded one, which then becomes
                    // the current map under currentCacheKey.
                    loadedMap.loadPrevious(cacheMap);
                }
                cacheMap = loadedMap;
                registerCacheMap(currentCacheKey, cacheMap);
                // The merged cache's file lives in the app's private files directory; once merged
                // it is deleted, marked not found and unregistered so it is neither loaded nor
                // merged again.
                File toDelete = getFileStreamPath(key);
                String namePath = toDelete.getAbsolutePath();
                if (toDelete.exists()) {
                    // (No need for a callback in event of failure)
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean success) {
                            // ignore
                        }
                    }).execute(new String[]{namePath});
                }
                markNotFound(this, key);
                // Forget the merged cache map
                cacheMapRegistry.remove(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Start saving the specified cache map in the background.
     * Does nothing if the same file is already being saved
     * @param filename - The filename of the cache to write
     * @param cacheMap - The cache map to write
     * @see #savingFileName
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0
                && cacheMap != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // Registering the map under the filename lets AudioCacheSaver find it in the static
            // registry.
            registerCacheMap(filename, cacheMap);
            intent.putExtra(EXTRA_FILENAME, filename);
            // The same file is never saved twice at once; a second request made while
            // savingFileName still matches is dropped, not queued.
            savingFileName = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Make the specified cache the current one.
     * If no cache map is registered under the key, a new one is created and loading is started
     * @param cacheKey - The key of the cache to remember as {@link #currentCacheKey}
     * @param loadPrevious - true to merge the previously current cache map into the registered one
     */
    private void switchCache(String cacheKey, boolean loadPrevious) {
        AudioCacheMap cacheMap = getCacheMap(cacheKey);
        if (cacheMap == null) {
            // Create a default map, carrying the previous map's entries over when requested
            AudioCacheMap previousMap = this.cacheMap;
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            this.cacheMap.statusListener = statusBroadcaster;
            if (loadPrevious) {
                this.cacheMap.loadPrevious(previousMap);
            }
            // Remember the cache under its name
            registerCacheMap(cacheKey, this.cacheMap);

            // Load the cache in the background
            loadCache(cacheKey);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusBroadcaster;
            // Entries are carried from the outgoing map only when requested and only when the two
            // are different objects, so a map is never merged into itself.
            if (loadPrevious && (this.cacheMap != null) && (cacheMap != this.cacheMap)) {
                cacheMap.loadPrevious(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // The key is set last; loadCache above runs while currentCacheKey still holds the previous
        // cache.
        currentCacheKey = cacheKey;
    }

    /**
     * Start saving the current cache if a change has been recorded since the last save.
     * @see #currentCacheKey
     * @see #lastChangeTime
     */
    void saveCurrentCache() {
        // Nothing is written when no change came after the last successful save, so a finished
        // download with no status change does not rewrite the file.
        if (!hasChangedSinceSave()) {
            return;
        }
        startSaving(currentCacheKey, cacheMap);
    }

    /**
     * Start saving the current cache map under the specified filename.
     * @param filename - The filename of the cache to write
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Add the specified item as currently downloading.
     * @param key - The key of the download in progress
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // The set is created on first use and is set back to null by the receivers once it
            // becomes empty, so every reader checks for null.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Broadcast a finished download.
     * @param fromUri - The download source URI
     * @param toPath - The download destination path
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(NAME_BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error without details.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(NAME_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty file extra marks an error that is not tied to any file.
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a deleted cache file.
     * @param fromUri - The URI of the item
     * @param toPath - The path of the deleted file
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(NAME_BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a file already exists in the audio cache
     * @param fromUri - The URI which triggered the request to download the file
     * @param toPath - The local target path of the file in the cache
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(NAME_BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a started download.
     * @param fromUri - The download source URI
     * @param toPath - The download destination path
     * @see #broadcastDownloaded(String, String)
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(NAME_BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a successful load.
     * @param filename - The filename of the cache that has been loaded
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(NAME_BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a successful save.
     * @param filename - The filename of the cache that has been saved
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(NAME_BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a cancelled load or save.
     * @param filename - The filename of the cache concerned
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(NAME_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Test whether the cache has changed since the last save.
     * @return true if a change was recorded after the last save
     * @see #lastChangeTime
     * @see #lastSaveTime
     */
    private boolean hasChangedSinceSave() {
        // Both start at 0, so a fresh service reports no change until the first status change is
        // recorded.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Return the shared download notification builder, creating it on first use.
     * @return The shared notification builder
     * @see #notificationBuilder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // One builder is shared so progress updates reuse the same title, channel and ongoing
            // flag; only the content text and progress are set per update.
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), CHANNEL_ID)
                    // Operation description
                    .setContentTitle(getString(R.string.status_downloading))
                    // Notice category
                    .setCategory(Notification.CATEGORY_SERVICE)
                    // Notification icon
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    // Only alert once per update
                    .setOnlyAlertOnce(true)
                    // Prevent the user from wiping away the notification
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

}
