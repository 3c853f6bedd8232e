package com.dalravik.djlovestoryviraltiktok;

import java.io.Serializable;

/**
 * One entry of an audio cache: its status, download progress, whether its file is cached, and the
 * local path of that file.
 * @see AudioCacheMap
 */
public class CacheItem implements Serializable {

    /**
     * Kept fixed so that stored items stay readable as long as fields are only added.
     */
    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;

    public int progress;

    /**
     * true when the file at {@link #path} holds the complete download.
     */
    public boolean cached;

    /**
     * Empty, not null, for a new item.
     */
    public String path = "";

    /**
     * Use counter value of the last use; the cached item with the lowest is evicted first.
     */
    long lastUsed;

    /**
     * @return A new item that is not cached, with status READY and no path
     */
    public static CacheItem getEmptyObject() {
        return new CacheItem();
    }

    /**
     * Copies every field, lastUsed included, so a copy keeps its place in the eviction order.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.progress = progress;
        item.cached = cached;
        item.path = path;
        item.lastUsed = lastUsed;
        return item;
    }
}
