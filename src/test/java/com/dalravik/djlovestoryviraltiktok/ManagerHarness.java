/*
 * Each test builds a harness for one PlaylistManager class, and that class's name gives the prefix
 * for every action and broadcast. start or run launches the IntentService with one intent. finish
 * drains its worker looper and then the main looper, and turns the collected broadcasts into NAME
 * or NAME:STATUS strings. Playlist files are written and read through Playlist.PlaylistFileTask.
 * HeldPlaylist's static latches let a test pause the worker in the middle of a read and queue more
 * requests. close has to be called so the receiver leaves the static LocalBroadcastManager.
 */
package com.dalravik.djlovestoryviraltiktok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts a playlist manager as Android does and collects the local broadcasts it sends. */
final class ManagerHarness {
    /**
     * Extra names use this fixed prefix, while action and broadcast names come from the manager's
     * class name.
     */
    static final String EXTRA = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * This list is cleared by every start, so it only ever holds the current request's broadcasts.
     */
    final List<Intent> received = new ArrayList<Intent>();
    final String prefix;
    private final Class<? extends IntentService> manager;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    ManagerHarness(Class<? extends IntentService> manager) {
        this.manager = manager;
        // For example, a class named a.B_PlaylistManager gives the prefix a.B.PlaylistManager.
        prefix = manager.getName().replace("_PlaylistManager", ".PlaylistManager.");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        // Adding the default category lets broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    Intent intent(String action, String filename) {
        // The explicit component is what lets buildService and the tests find the manager class.
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /** An EXPAND with save after, from framework arrays (phoneTypes and imProtocols have 8 entries). */
    Intent expand(String filename, int titlesResId) {
        // Files and descriptions both use phoneTypes, so they have 8 entries each, matching the 8
        // track types from imProtocols.
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", titlesResId)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    ServiceController<? extends IntentService> start(Intent intent) {
        received.clear();
        // startCommand hands the intent to IntentService, which queues it for its worker thread.
        return Robolectric.buildService(manager, intent).create().startCommand(0, 1);
    }

    /** Waits until the worker has handled every queued intent, then delivers the broadcasts. */
    List<String> finish(ServiceController<? extends IntentService> controller) {
        // mServiceLooper is IntentService's private worker looper, read here by reflection.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        // LocalBroadcastManager delivers through the main looper, so broadcasts reach received
        // only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the service quits its worker looper.
        controller.destroy();
        List<String> names = new ArrayList<String>();
        for (Intent intent : received) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, prefix + "broadcast.ERROR" with STATUS s becomes "ERROR:s", and without
            // STATUS it becomes just "ERROR".
            names.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + (status == null ? "" : ":" + status));
        }
        return names;
    }

    /** Runs one request to its end and gives the broadcasts it sent, as NAME or NAME:STATUS. */
    List<String> run(Intent intent) {
        return finish(start(intent));
    }

    static Playlist playlist(String id, int size) {
        Playlist playlist = new Playlist(id, "Player 1");
        for (int i = 1; i <= size; i++)
            playlist.tracks.add(new AudioItem("Track " + i, "", "http://example.com/track" + i + ".mp3", "audio/mpeg"));
        return playlist;
    }

    void save(String filename, Playlist playlist) throws IOException {
        new Playlist.PlaylistFileTask(playlist).write(app, filename);
    }

    Playlist read(String filename) throws IOException {
        Playlist.PlaylistFileTask file = new Playlist.PlaylistFileTask();
        // open must come before getPlaylist.
        file.open(app, filename);
        return file.getPlaylist(app);
    }

    /** Writes a file that is not a playlist file. */
    void notAPlaylist(String filename) throws IOException {
        FileOutputStream out = app.openFileOutput(filename, 0);
        // Plain M3U text, not a file written by PlaylistFileTask.
        out.write("#EXTM3U\nhttp://example.com/track1.mp3\n".getBytes("UTF-8"));
        out.close();
    }

    /** A saved playlist whose reading holds the worker, once it is read, until the test lets it go. */
    static class HeldPlaylist extends Playlist {
        /**
         * The latches are static because deserialization builds the object without any reference
         * to the harness.
         */
        static CountDownLatch read;
        static CountDownLatch go;

        HeldPlaylist() {
            super("player1", "Player 1");
        }

        /**
         * Java serialization calls this private hook while the file is read: it reports that the
         * read happened, then blocks the worker for up to 10 seconds.
         */
        private void readObject(ObjectInputStream in) throws Exception {
            in.defaultReadObject();
            read.countDown();
            go.await(10, TimeUnit.SECONDS);
        }
    }

    /**
     * LOADs a held playlist and, once the file is read, queues an EXPAND and sends CANCEL; gives
     * the broadcasts of both requests.
     */
    List<String> cancelAfterTheRead() throws Exception {
        // Fresh latches are needed each call, because a latch that was already counted down would
        // no longer block.
        HeldPlaylist.read = new CountDownLatch(1);
        HeldPlaylist.go = new CountDownLatch(1);
        save("held.playlist", new HeldPlaylist());
        // start clears received and queues LOAD with start id 1.
        ServiceController<? extends IntentService> service = start(intent("LOAD", "held.playlist"));
        // By this point the worker is blocked inside readObject.
        if (!HeldPlaylist.read.await(10, TimeUnit.SECONDS))
            throw new AssertionError("the file was not read");
        // EXPAND and CANCEL go to the same service instance with start ids 2 and 3, queued behind
        // the LOAD that is still blocked.
        service.withIntent(expand("held.playlist", android.R.array.imProtocols)).startCommand(0, 2);
        service.withIntent(intent("CANCEL", null)).startCommand(0, 3);
        // Releasing the worker lets finish drain everything that was queued.
        HeldPlaylist.go.countDown();
        return finish(service);
    }

    /** Rewrites the save time, which follows the file's 10-byte marker. */
    void stamp(String filename, long millis) throws IOException {
        RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath(filename), "rw");
        // Seeking to offset 10 skips the marker, and writeLong then writes 8 big-endian bytes at
        // offsets 10 to 17.
        file.seek(10);
        file.writeLong(millis);
        file.close();
    }
}
