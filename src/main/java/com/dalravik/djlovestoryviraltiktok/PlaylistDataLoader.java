package com.dalravik.djlovestoryviraltiktok;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Resolves one playlist item to the locations it plays from, on a background thread. An item
 * whose type names a playlist file (M3U or PLS) is read (over HTTP for http and https, else from
 * a file) and parsed into its entries; any other item resolves to its own location. The listener
 * hears the result on the main thread.
 */
public class PlaylistDataLoader {

    /**
     * Hears the result of one load on the main thread.
     */
    public interface LoadListener {
        void onLoaded(PlaylistData data);

        /**
         * @param message - What went wrong
         * @param code - {@link #ERROR_READING}, {@link #ERROR_CANCELLED} or {@link #ERROR_NO_ENTRY}
         */
        void onError(String message, int code);
    }

    public static final int ERROR_READING = -1;
    public static final int ERROR_CANCELLED = -2;
    public static final int ERROR_NO_ENTRY = -3;

    /**
     * Types are compared in lower case, so these must be written in lower case.
     */
    private static final List<String> PLAYLIST_TYPES = Arrays.asList("audio/x-mpegurl", "audio/mpegurl",
            "application/x-mpegurl", "application/vnd.apple.mpegurl", "audio/x-scpls");

    private final AudioItem item;
    private final LoadListener listener;
    /**
     * Bound to the main looper, so listeners run on the main thread whichever thread built the
     * loader.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public PlaylistDataLoader(AudioItem item, LoadListener listener) {
        this.item = item;
        this.listener = listener;
    }

    /**
     * @return true if the type names a playlist file (M3U or PLS)
     */
    static boolean isPlaylistType(String type) {
        return type != null && PLAYLIST_TYPES.contains(type.toLowerCase(Locale.US));
    }

    /**
     * Each call starts another thread and leads to another delivery to the listener.
     */
    public PlaylistDataLoader start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, "PlaylistDataLoader").start();
        return this;
    }

    /**
     * The listener then hears {@link #ERROR_CANCELLED} instead of the result.
     */
    public void cancel() {
        // Only checked at delivery; a read that has begun still runs to the end.
        cancelled = true;
    }

    private void load() {
        PlaylistData data = null;
        String message = null;
        int code = 0;
        // Items of any other type skip all I/O and resolve to their own location.
        if (!isPlaylistType(item.type)) {
            data = new PlaylistData(Collections.singletonList(item.location));
        } else {
            try {
                List<String> entries = parse(read(item.location));
                if (entries.isEmpty()) {
                    message = "No entry in " + item.location;
                    code = ERROR_NO_ENTRY;
                } else {
                    data = new PlaylistData(entries);
                }
            } catch (IOException e) {
                message = "Unable to read " + item.location;
                code = ERROR_READING;
            } catch (IllegalArgumentException e) {
                message = "Unable to read " + item.location;
                code = ERROR_READING;
            }
        }
        final PlaylistData result = data;
        final String errorMessage = message;
        final int errorCode = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked only here, so a cancel wins over a result that is already finished.
                if (cancelled)
                    listener.onError("Cancelled: " + item.location, ERROR_CANCELLED);
                else if (result != null)
                    listener.onLoaded(result);
                else
                    listener.onError(errorMessage, errorCode);
            }
        });
    }

    private static String read(String location) throws IOException {
        String lower = location.toLowerCase(Locale.US);
        HttpURLConnection connection = null;
        InputStream in;
        // The scheme test ignores case; any other location is read as a file: URI or a plain path.
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            connection = (HttpURLConnection) new URL(location).openConnection();
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(lower.startsWith("file:") ? new File(URI.create(location)) : new File(location));
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // Decoded as UTF-8 whatever charset the source declares.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed and the connection dropped even when reading fails.
            in.close();
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Parses an M3U (one entry a line, # starts a comment) or a PLS playlist ("[playlist]", then
     * FileN=entry lines).
     */
    static List<String> parse(String text) {
        List<String> entries = new ArrayList<String>();
        boolean pls = false;
        // Byte-order marks are dropped and runs of CR and LF split lines, so blank lines vanish
        // and CRLF files parse like LF ones.
        for (String line : text.replace("\uFEFF", "").split("[\r\n]+")) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#"))
                continue;
            // Lines before [playlist] are kept as M3U entries; after it only FileN= lines count,
            // so Title1= lines are skipped.
            if (line.equalsIgnoreCase("[playlist]")) {
                pls = true;
            } else if (!pls) {
                entries.add(line);
            } else if (line.toLowerCase(Locale.US).matches("file\\d+\\s*=.*")) {
                // Everything after the first '=' is the entry: "File2=a.mp3?x=1" gives
                // "a.mp3?x=1".
                String entry = line.substring(line.indexOf('=') + 1).trim();
                // A FileN line with no value adds nothing.
                if (entry.length() > 0)
                    entries.add(entry);
            }
        }
        return entries;
    }
}
