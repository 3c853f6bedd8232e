/*
 * onStartCommand runs on the main thread and records cancel requests at once, while IntentService
 * queues every intent and feeds them to onHandleIntent one at a time on its worker thread. The two
 * threads meet through cancelTimes, currentUri, currentTimestamp and currentCancelled, which the
 * lock keeps consistent when a request starts and when a cancel arrives. onHandleIntent checks for
 * an earlier cancel and an existing target, and download then streams the response into a
 * temporary file that is renamed over the target. A request that starts sends DOWNLOADING, any
 * throttled PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 */
package com.dalravik.djlovestoryviraltiktok;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one requested URI at a time over HTTP(S): into the temporary file first, then moved to
 * the requested path. Each step goes out as a local broadcast carrying the request's URI, path,
 * cache file name and autoplay extras.
 */
public class FileDownloader extends IntentService {

    private static final String PACKAGE_FILE_DOWNLOADER = "com.dalravik.djlovestoryviraltiktok.FileDownloader";

    /**
     * A cancel intent carries EXTRA_FROM_URI and optionally EXTRA_TIMESTAMP; without the URI it
     * does nothing.
     */
    public static final String ACTION_CANCEL = PACKAGE_FILE_DOWNLOADER + ".action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = PACKAGE_FILE_DOWNLOADER + ".broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = PACKAGE_FILE_DOWNLOADER + ".broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = PACKAGE_FILE_DOWNLOADER + ".broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = PACKAGE_FILE_DOWNLOADER + ".broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PACKAGE_FILE_DOWNLOADER + ".broadcast.ERROR";

    public static final String EXTRA_FROM_URI = "com.dalravik.djlovestoryviraltiktok.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dalravik.djlovestoryviraltiktok.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.dalravik.djlovestoryviraltiktok.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.dalravik.djlovestoryviraltiktok.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_AUTOPLAY = "com.dalravik.djlovestoryviraltiktok.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.dalravik.djlovestoryviraltiktok.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.dalravik.djlovestoryviraltiktok.extra.OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER = "com.dalravik.djlovestoryviraltiktok.extra.ACCEPT_HEADER";
    /**
     * Request time in milliseconds, compared against cancel times: a request stamped 1000 is
     * cancelled by a cancel stamped 1000 or later, but one stamped 2000 survives a cancel stamped
     * 1500.
     */
    public static final String EXTRA_TIMESTAMP = "com.dalravik.djlovestoryviraltiktok.extra.TIMESTAMP";
    /**
     * Compared case-insensitively with the response's content type after its parameters are
     * stripped.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.dalravik.djlovestoryviraltiktok.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.dalravik.djlovestoryviraltiktok.extra.PROGRESS_BYTES";
    /**
     * Holds the value of getContentLength, which is -1 when the server sends no length, except on
     * the last progress broadcast.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.dalravik.djlovestoryviraltiktok.extra.TOTAL_BYTES";

    /**
     * Least time between two progress broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Time of the latest cancel by URI; requests made up to that time are cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Guards currentUri and currentTimestamp, and makes the cancel check at request start atomic
     * with publishing the new current request.
     */
    private final Object lock = new Object();

    /**
     * URI and time of the request being downloaded, null when none is.
     */
    private String currentUri;
    private long currentTimestamp;

    /**
     * Set from onStartCommand on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile boolean currentCancelled;

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are read here rather than in onHandleIntent, because the worker would only reach
        // a queued cancel after the download it targets had finished.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // Without a timestamp the cancel covers every request made up to now.
                long time = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                synchronized (lock) {
                    // A newer cancel for the same URI replaces the older time, so only the latest
                    // one counts.
                    cancelTimes.put(uri, time);
                    if (uri.equals(currentUri) && (currentTimestamp <= time)) {
                        currentCancelled = true;
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            // Cancelling is handled in onStartCommand
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without EXTRA_TIMESTAMP gets 0, so any cancel already recorded for its URI
        // cancels it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // Reading the cancel time and publishing the current request in one block means a
        // concurrent cancel is seen either through cancelTimes here or through currentUri in
        // onStartCommand.
        synchronized (lock) {
            Long cancelTime = cancelTimes.get(fromUri);
            currentUri = fromUri;
            currentTimestamp = timestamp;
            currentCancelled = (cancelTime != null) && (cancelTime >= timestamp);
        }
        try {
            if (currentCancelled) {
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            // Without EXTRA_OVERWRITE an existing target is an error, reported before DOWNLOADING
            // is sent.
            if (new File(toPath).exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
                broadcastError(intent, "File exists: " + toPath);
                return;
            }
            broadcast(BROADCAST_DOWNLOADING, intent);
            download(intent, fromUri, new File(toPath));
        } finally {
            // Clearing currentUri stops a later cancel for this URI from flagging the next
            // request; currentCancelled is recomputed when the next request starts.
            synchronized (lock) {
                currentUri = null;
            }
        }
    }

    private void download(Intent request, String fromUri, File target) {
        File temp = new File(AudioCacheMap.tempPathOf(target.getPath()));
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            URLConnection urlConnection = new URL(fromUri).openConnection();
            // openConnection succeeds for non-HTTP schemes too, so anything that is not an
            // HttpURLConnection is rejected before a request is sent.
            if (!(urlConnection instanceof HttpURLConnection)) {
                broadcastError(request, "Not an HTTP URI: " + fromUri);
                return;
            }
            connection = (HttpURLConnection) urlConnection;
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // This call sends the request; network failures here go to the IOException handler.
            int code = connection.getResponseCode();
            // Only 2xx passes; a 304 or a 404, for example, is reported as an error with its
            // status line.
            if ((code < 200) || (code >= 300)) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            if (type != null) {
                // "audio/mpeg; charset=x" becomes "audio/mpeg" before the refused list is checked;
                // a response with no content type skips the check.
                type = type.split(";")[0].trim();
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (refused != null) {
                    for (String refusedType : refused) {
                        if (type.equalsIgnoreCase(refusedType)) {
                            broadcastError(request, "Refused content type " + type);
                            return;
                        }
                    }
                }
            }
            long total = connection.getContentLength();
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            long bytes = 0;
            // Starting one interval in the past means the first chunk always broadcasts, since
            // uptimeMillis is never negative.
            long lastProgressTime = -PROGRESS_INTERVAL_MILLIS;
            int count;
            // The flag is checked after each read, so a cancel takes effect within one 8192-byte
            // buffer, and that last chunk is not written.
            while (((count = in.read(buffer)) != -1) && !currentCancelled) {
                out.write(buffer, 0, count);
                bytes += count;
                long now = SystemClock.uptimeMillis();
                // Example: chunks at 0, 100, 260 and 300 ms broadcast at 0 and 260 only, while
                // bytes keep counting in between.
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                    broadcastProgress(request, bytes, total);
                    lastProgressTime = now;
                }
            }
            // The stream is closed before the rename and set to null so the finally block does not
            // close it again.
            out.close();
            out = null;
            if (currentCancelled) {
                temp.delete();
                broadcast(BROADCAST_CANCELLED, request);
                return;
            }
            // With an unknown total (-1) and 5000 bytes read, the last broadcast reports 5000 of
            // 5000; a known total is sent as is.
            broadcastProgress(request, bytes, (total > 0) ? total : bytes);
            // An existing target is deleted first; if that delete or the rename fails, the
            // temporary file is removed and an error is sent.
            if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
                temp.delete();
                broadcastError(request, "Unable to move the download to " + target.getPath());
                return;
            }
            broadcast(BROADCAST_DOWNLOADED, request);
        } catch (IOException e) {
            temp.delete();
            if (currentCancelled) {
                broadcast(BROADCAST_CANCELLED, request);
            } else {
                broadcastError(request, (e.getMessage() != null) ? e.getMessage() : e.toString());
            }
        } finally {
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Create a result broadcast for the request, carrying its extras back.
     */
    private Intent createResult(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        // The autoplay flag defaults to false, and the autoplay intent is copied only when the
        // request had one.
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        return intent;
    }

    private void broadcast(String action, Intent request) {
        broadcaster.sendBroadcast(createResult(action, request));
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent intent = createResult(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = createResult(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }
}
