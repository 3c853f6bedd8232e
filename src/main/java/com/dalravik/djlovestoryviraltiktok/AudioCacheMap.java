package com.dalravik.djlovestoryviraltiktok;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one audio cache by their key (the track's URI).
 * Keeps at most {@link #size} cached files: past that, the least recently used one is deleted.
 * Read from and written to a file in the app's private files named by the cache key.
 */
public class AudioCacheMap {

    /**
     * Told of the result of deleting an evicted file.
     */
    public interface DeleteListener {
        void deleted(String key, String name, boolean success);
    }

    /**
     * A map that stands for no cache.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Application context, for the cache directory on external storage.
     */
    private static Context appContext;

    /**
     * Hand the maps the context that locates their cache directory.
     * @param context - Any context of the app
     */
    static void setContext(Context context) {
        // Kept as the application context so that holding it in a static field does not keep a
        // screen alive.
        appContext = context.getApplicationContext();
    }

    /**
     * Volatile because tellStatus and the delete callbacks read these outside the lock, on other
     * threads.
     */
    public volatile AudioCacheInterface.StatusListener statusListener;

    public volatile DeleteListener deleteListener;

    /**
     * Most files kept cached.
     */
    private final int size;

    private final Map<String, CacheItem> items = new HashMap<>();

    /**
     * Counts uses; each used item takes the next value.
     */
    private long useCounter;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Return the item for the key, created when absent, marked as used.
     * Call while holding this map's lock.
     */
    private CacheItem use(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        item.lastUsed = ++useCounter;
        return item;
    }

    public void set(String key, CacheItem.Status status) {
        update(key, null, status);
    }

    public void set(String key, int progress) {
        update(key, progress, null);
    }

    public void set(String key, int progress, CacheItem.Status status) {
        update(key, progress, status);
    }

    private void update(String key, Integer progress, CacheItem.Status status) {
        if (key == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            // Checked before use() creates the item, so a brand-new item reports its status even
            // when it equals the default.
            boolean created = !items.containsKey(key);
            CacheItem item = use(key);
            if (progress != null) {
                item.progress = progress;
            }
            // Only a real status change, or a new item, is reported; a progress-only update never
            // tells the listener.
            changed = (status != null) && (created || (item.status != status));
            if (status != null) {
                item.status = status;
            }
        }
        // The listener runs after the lock is released, so it can call back into this map.
        if (changed) {
            tellStatus(key, status);
        }
    }

    private void tellStatus(String key, CacheItem.Status status) {
        AudioCacheInterface.StatusListener listener = statusListener;
        if (listener != null) {
            listener.set(key, status);
        }
    }

    /**
     * Set whether the item's file is cached; caching one file more than the size allows evicts
     * the least recently used one.
     */
    public void setFlag(String key, boolean cached) {
        if (key == null) {
            return;
        }
        synchronized (this) {
            use(key).cached = cached;
        }
        // Only caching a file can push the count past size; uncaching never needs a trim.
        if (cached) {
            trim();
        }
    }

    /**
     * Uncache the least recently used items past the size and delete their files.
     */
    private void trim() {
        // Keys and paths are gathered under the lock; the status listener and the file deletes run
        // after it is released.
        final List<String> keys = new ArrayList<>();
        final List<String> paths = new ArrayList<>();
        List<String> readyKeys = new ArrayList<>();
        synchronized (this) {
            int count = 0;
            for (CacheItem item : items.values()) {
                if (item.cached) {
                    count++;
                }
            }
            // Each pass uncaches the cached item with the lowest lastUsed; e.g. size 2 with three
            // cached items used at 4, 7 and 9 uncaches the one at 4.
            while (count > size) {
                String oldestKey = null;
                CacheItem oldest = null;
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    if (item.cached && ((oldest == null) || (item.lastUsed < oldest.lastUsed))) {
                        oldestKey = entry.getKey();
                        oldest = item;
                    }
                }
                oldest.cached = false;
                // An evicted item goes back to READY; the listener hears of it only when its
                // status actually changed.
                if (oldest.status != CacheItem.Status.READY) {
                    oldest.status = CacheItem.Status.READY;
                    readyKeys.add(oldestKey);
                }
                keys.add(oldestKey);
                // The item keeps its path entry; only the file on disk is deleted.
                paths.add(oldest.path);
                count--;
            }
        }
        for (String key : readyKeys) {
            tellStatus(key, CacheItem.Status.READY);
        }
        for (int i = 0; i < keys.size(); i++) {
            final String key = keys.get(i);
            final String path = paths.get(i);
            // An item that never had a file has nothing to delete.
            if ((path == null) || path.isEmpty()) {
                continue;
            }
            // Each file is deleted by FileDeleter; the listener gets the outcome with the key and
            // path captured for this iteration.
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onFileDeleted(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.deleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    /**
     * @return A copy of the item, marked as used, or an empty item if there is none
     */
    public synchronized CacheItem get(String key) {
        // Checked first so that looking up an unknown key does not create an item.
        if (!items.containsKey(key)) {
            return CacheItem.getEmptyObject();
        }
        return use(key).copy();
    }

    /**
     * @return The item's status, READY if there is no item
     */
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.READY;
    }

    /**
     * @return The item's local path, marked as used, or empty if there is none
     */
    public synchronized String getPath(String key) {
        // Unlike getTempPath, this marks the item as used.
        if (!items.containsKey(key)) {
            return "";
        }
        return use(key).path;
    }

    public synchronized void setPath(String key, String path) {
        if (key != null) {
            // Null is stored as empty, so readers only need to test isEmpty.
            use(key).path = (path != null) ? path : "";
        }
    }

    /**
     * @return The file that a download of the item writes until it is complete, empty if the item
     * has no path
     */
    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        // Does not mark the item as used.
        return tempPathOf((item != null) ? item.path : "");
    }

    /**
     * @param path - A cache file path
     * @return The temporary file path for the path, empty for an empty path
     */
    static String tempPathOf(String path) {
        if ((path == null) || path.isEmpty()) {
            return "";
        }
        // e.g. "/dir/a.mp3" gives "/dir/a.mp3.part".
        return path + ".part";
    }

    /**
     * Give a new file path in the cache directory for the item, keeping the extension of its URI.
     * @param key - The item's URI
     * @return A path that no file has yet
     */
    public String generatePath(String key) {
        String extension = "";
        String name = (key != null) ? Uri.parse(key).getLastPathSegment() : null;
        if (name != null) {
            int dot = name.lastIndexOf('.');
            // Keeps an extension only when at most five letters or digits follow the last dot:
            // "song.mp3" keeps ".mp3"; "a.verylong" and "x.tar-gz" keep none.
            if ((dot >= 0) && (name.length() - dot <= 6) && name.substring(dot + 1).matches("[A-Za-z0-9]+")) {
                extension = name.substring(dot);
            }
        }
        File file;
        // Repeats until neither the file nor its .part twin exists, so a new download never meets
        // a finished or half-written file.
        do {
            file = new File(getCachePath(), UUID.randomUUID().toString() + extension);
        } while (file.exists() || new File(tempPathOf(file.getPath())).exists());
        return file.getPath();
    }

    /**
     * @return The cache directory: the app's own folder on external storage, empty if there is none
     */
    public String getCachePath() {
        Context context = appContext;
        File dir = (context != null) ? context.getExternalFilesDir(null) : null;
        return (dir != null) ? dir.getAbsolutePath() : "";
    }

    /**
     * Carry the other map's items over into this one, as the most recently used. An item that is
     * cached here is kept when the other's is not.
     * @param other - The map to take the items from
     */
    public void loadPrevious(AudioCacheMap other) {
        if ((other == null) || (other == this)) {
            return;
        }
        // Copies are taken under the other map's lock, which is released before this map's is
        // taken, so the two locks are never held together.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
            }
        }
        // Sorted oldest first, so renumbering with this map's counter keeps their order and puts
        // all of them after this map's own uses.
        Collections.sort(entries, new Comparator<Map.Entry<String, CacheItem>>() {
            @Override
            public int compare(Map.Entry<String, CacheItem> a, Map.Entry<String, CacheItem> b) {
                return Long.compare(a.getValue().lastUsed, b.getValue().lastUsed);
            }
        });
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                // A cached item here wins over an uncached one from the other map; otherwise the
                // other's item replaces this one.
                if ((mine != null) && mine.cached && !theirs.cached) {
                    continue;
                }
                theirs.lastUsed = ++useCounter;
                items.put(entry.getKey(), theirs);
            }
        }
        // Carrying items over can push the cached count past size; trim evicts the oldest.
        trim();
    }

    /**
     * Read a map from the named file in the app's private files.
     * @throws java.io.FileNotFoundException if there is no such file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // File layout: size, item count, then that many pairs of UTF key and serialized
            // CacheItem, in the order write uses.
            AudioCacheMap map = new AudioCacheMap(in.readInt(), null);
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = (CacheItem) in.readObject();
                map.items.put(key, item);
                map.useCounter = Math.max(map.useCounter, item.lastUsed);
            }
            return map;
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    /**
     * Write this map to the named file in the app's private files, replacing it whole.
     */
    synchronized void write(Context context, String filename) throws IOException {
        // Written to a .part file and then renamed over the old one, so a failed write leaves the
        // previous file in place.
        String tempName = filename + ".part";
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(size);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeObject(entry.getValue());
            }
        } finally {
            out.close();
        }
        // A failed rename leaves the .part file behind and is reported as an error.
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to replace " + filename);
        }
    }
}
