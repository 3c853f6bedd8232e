package com.dalravik.djlovestoryviraltiktok;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background, then tells its callback on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    /**
     * Told of the result once the deletion has run.
     */
    public interface DeleteCallback {
        /**
         * @param success - true if none of the files exists any more
         */
        void onFileDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the result stays true.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete still counts when the file is gone, so a path that never existed
            // does not fail the result.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null) {
            callback.onFileDeleted(success);
        }
    }
}
