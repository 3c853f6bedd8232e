package com.dalravik.djlovestoryviraltiktok;

import android.app.PendingIntent;

/**
 * The audio cache as its bound clients see it.
 * @see AudioCacheService
 * @see ServiceBinder
 */
public interface AudioCacheInterface {

    /**
     * Listener told of every change of an item's status.
     */
    interface StatusListener {
        /**
         * AudioCacheMap calls this outside its lock, on whatever thread made the change, so a
         * listener that touches views must move to the main thread first.
         */
        void set(String key, CacheItem.Status status);
    }

    boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    void setItemProgress(String key, int progress);

    void setItemProgressAndStatus(String key, int progress, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    boolean containsItem(String key);

    /**
     * Unlike containsItem, the activity treats this as true only when the file itself can be
     * played from the cache.
     */
    boolean isItemCached(String key);

    CacheItem getItem(String key);

    String getItemPath(String key);

    String getItemTempPath(String key);

    String getCachePath();

    /**
     * Each screen passes its own cache file name, its class's simple name plus ".cache".
     */
    void selectCache(String cacheKey);

    void requestLoad(String key);

    /**
     * Set the listener that is told of item status changes.
     * @param listener - The listener, or null for none
     */
    void setStatusListener(StatusListener listener);
}
