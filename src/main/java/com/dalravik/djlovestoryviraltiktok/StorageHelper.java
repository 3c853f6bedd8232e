package com.dalravik.djlovestoryviraltiktok;

import android.os.Environment;

/**
 * Checks on the external storage that holds the audio cache.
 */
public class StorageHelper {

    private StorageHelper() {
    }

    /**
     * @return true if external storage is mounted for reading and writing
     */
    public static boolean isStorageWritable() {
        // MEDIA_MOUNTED_READ_ONLY and every other state count as not writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
