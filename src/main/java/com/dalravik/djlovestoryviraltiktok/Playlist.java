package com.dalravik.djlovestoryviraltiktok;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A screen's playlist: its id and title, the details the playlist managers carry over when they
 * expand it, and its tracks.
 */
public class Playlist implements Serializable {
    /**
     * Playlist files hold this class serialized; changing this number makes earlier files fail to
     * read with an IOException from getPlaylist.
     */
    private static final long serialVersionUID = 1L;

    public String id;
    public String title;
    /**
     * AudioItem must be Serializable as well, or write fails.
     */
    public List<AudioItem> tracks = new ArrayList<AudioItem>();

    public String description;
    public String artwork;
    public String author;
    public String genre;
    public String comment;
    public String options;
    public String album;
    public String basePath;
    public String gracenoteID;
    public String clientID;
    public String clientTag;
    public long timeDelta;
    public int currentIndex;
    public int position;
    public boolean shuffle;
    public boolean repeat;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads and writes one playlist file in the app's private files. The file starts with a
     * marker and the time it was saved; the playlist follows as a serialized object.
     */
    public static class PlaylistFileTask {
        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Ten bytes: the letters PLAYLIST, then 0 and 1. open rejects any file whose first ten
         * bytes differ.
         */
        private static final byte[] MARKER = {'P', 'L', 'A', 'Y', 'L', 'I', 'S', 'T', 0, 1};

        /** Set to CANCELLED from another thread to stop a read. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The time the opened file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private DataInputStream in;

        public PlaylistFileTask() {
        }

        public PlaylistFileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Opens the file and reads its header. A file that is not a playlist file marks the task
         * failed; a missing one throws FileNotFoundException.
         */
        public void open(Context context, String filename) throws IOException {
            // A task cancelled before open never opens the file and stays CANCELLED.
            if (isCancelled())
                return;
            state = LoaderState.RUNNING;
            in = new DataInputStream(new BufferedInputStream(new CancellableInputStream(context.openFileInput(filename))));
            // On success the stream stays open for getPlaylist, which closes it.
            try {
                byte[] marker = new byte[MARKER.length];
                // A file shorter than the header ends in EOFException, which marks the task failed
                // just like a wrong marker.
                in.readFully(marker);
                if (!Arrays.equals(MARKER, marker)) {
                    fail();
                    return;
                }
                timestamp = in.readLong();
            } catch (EOFException e) {
                fail();
            } catch (IOException e) {
                // A cancel shows up as InterruptedIOException; it is dropped when the task is
                // cancelled and rethrown otherwise, with the stream closed either way.
                close();
                if (isCancelled())
                    return;
                throw e;
            }
        }

        /**
         * Reads the playlist of the opened file. Returns null when the task was not opened on a
         * playlist file or was cancelled before the read.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            // in is null before open, after a failed header and after any earlier read, so a
            // second call without a new open returns null.
            if (in == null || isCancelled() || isFailed())
                return null;
            try {
                // The object stream starts right after the marker and the eight-byte save time
                // read by open.
                Object read = new ObjectInputStream(in).readObject();
                if (!(read instanceof Playlist))
                    throw new IOException("The file holds no playlist");
                playlist = (Playlist) read;
                // Only RUNNING moves to DONE, so a cancel that lands during the read leaves the
                // state CANCELLED.
                if (state == LoaderState.RUNNING)
                    state = LoaderState.DONE;
                return playlist;
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            } finally {
                // Closes the file whether the read succeeds or throws.
                close();
            }
        }

        /** Saves the playlist with the current time as its save time. */
        public void write(Context context, String filename) throws IOException {
            // With no playlist given to the constructor, writeObject stores null, and getPlaylist
            // later rejects that file.
            state = LoaderState.RUNNING;
            DataOutputStream out = null;
            try {
                // MODE_PRIVATE replaces any existing file of that name.
                out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
                // Set before writing, so timestamp holds the new time even when the write fails.
                timestamp = System.currentTimeMillis();
                out.write(MARKER);
                out.writeLong(timestamp);
                ObjectOutputStream body = new ObjectOutputStream(out);
                body.writeObject(playlist);
                // Pushes the object stream's buffered data into out; closing out in finally then
                // flushes it to the file.
                body.flush();
                state = LoaderState.DONE;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } finally {
                if (out != null)
                    out.close();
            }
        }

        /**
         * Closing here leaves in null, so getPlaylist returns null for a failed task.
         */
        private void fail() {
            state = LoaderState.FAILED;
            close();
        }

        /**
         * Does nothing once closed; a close error is ignored because nothing more is read.
         */
        private void close() {
            if (in == null)
                return;
            try {
                in.close();
            } catch (IOException e) {
                // nothing more to read
            }
            in = null;
        }

        /** Stops every read once the task is cancelled. */
        private class CancellableInputStream extends FilterInputStream {
            CancellableInputStream(InputStream in) {
                super(in);
            }

            /**
             * Checked before each read, so a cancel takes effect at the next read call, not inside
             * one that is already blocking.
             */
            private void check() throws InterruptedIOException {
                if (isCancelled())
                    throw new InterruptedIOException("Reading the playlist was cancelled");
            }

            @Override
            public int read() throws IOException {
                check();
                return super.read();
            }

            /**
             * FilterInputStream.read(byte[]) goes through this method, so the two overrides cover
             * reads of both forms.
             */
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                check();
                return super.read(b, off, len);
            }
        }
    }

    /**
     * Builds a new playlist from the fields copied in and the tracks of four parallel arrays.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Shares PlaylistFileTask's states; volatile so that a cancel from another thread stops
         * the loop in addTracks.
         */
        private volatile PlaylistFileTask.LoaderState state = PlaylistFileTask.LoaderState.PENDING;
        /**
         * Never reset: once any call had unequal arrays, build returns null even if later arrays
         * match.
         */
        private boolean unequal;

        public String description;
        public String artwork;
        public String author;
        public String genre;
        public String comment;
        public String options;
        public String album;
        public String basePath;
        public String gracenoteID;
        public String clientID;
        public String clientTag;
        public long timeDelta;
        public int currentIndex;
        public int position;
        public boolean shuffle;
        public boolean repeat;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track per index of the four arrays, which must be of equal length. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call moves PENDING to RUNNING; a cancelled expander stays cancelled.
            if (state == PlaylistFileTask.LoaderState.PENDING)
                state = PlaylistFileTask.LoaderState.RUNNING;
            // A call with unequal arrays adds none of its tracks; a null array throws
            // NullPointerException here.
            if (files.length != titles.length || files.length != descriptions.length || files.length != trackTypes.length) {
                unequal = true;
                return this;
            }
            // Stops between tracks once cancelled; tracks added before remain.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            return this;
        }

        /** Gives the new playlist, or null when the arrays differed in length or it was cancelled. */
        public Playlist build() {
            if (isCancelled())
                return null;
            // Each build sets DONE or FAILED and, when it succeeds, gives a new Playlist.
            state = unequal ? PlaylistFileTask.LoaderState.FAILED : PlaylistFileTask.LoaderState.DONE;
            if (unequal)
                return null;
            Playlist playlist = new Playlist(id, title);
            // The list is copied, so later addTracks calls leave a built playlist unchanged; the
            // AudioItems are shared.
            playlist.tracks.addAll(tracks);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.genre = genre;
            playlist.comment = comment;
            playlist.options = options;
            playlist.album = album;
            playlist.basePath = basePath;
            playlist.gracenoteID = gracenoteID;
            playlist.clientID = clientID;
            playlist.clientTag = clientTag;
            playlist.timeDelta = timeDelta;
            playlist.currentIndex = currentIndex;
            playlist.position = position;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            return playlist;
        }

        public void cancel() {
            state = PlaylistFileTask.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFileTask.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFileTask.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFileTask.LoaderState.RUNNING;
        }
    }
}
