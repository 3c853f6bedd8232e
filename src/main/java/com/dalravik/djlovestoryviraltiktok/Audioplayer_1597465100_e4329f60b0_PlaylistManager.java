/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. Each request moves a PlaylistStatus
 * through setStatus, which keeps it in a volatile field that broadcasts read and in private shared
 * preferences that the static is...() helpers read from other components. The last playlist that
 * was loaded or expanded is held in a static field, and expanding and saving start from it. Cancel
 * intents are caught in onStartCommand on the main thread, where they set a flag and task states
 * that the worker checks once a load or expansion returns.
 */
package com.dalravik.djlovestoryviraltiktok;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread
 * and reports the results through local broadcasts.
 */
public class Audioplayer_1597465100_e4329f60b0_PlaylistManager extends IntentService {
    /**
     * Set in onCreate. Every broadcast goes through it, so no broadcast method may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the file task of the most recent load or save in a field, so onStartCommand and
     * onDestroy can mark it cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistFileTask playlistStorage;
    /**
     * Holds the expander of the most recent expansion, so a cancel from the main thread can reach
     * it while addTracks and build run.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the status last passed to setStatus. broadcastError and the not-loaded broadcast
     * send its name, so each of them must follow the matching setStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand. The load and expand branches of
     * onHandleIntent check it.
     */
    private volatile boolean cancelled;

    /**
     * Playlist from the last successful load or expansion, shared by every instance in the
     * process. Expanding starts from it and ACTION_SAVE writes it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1597465100_e4329f60b0_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it answers without a running service
     * instance and still returns the last value after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Every action and broadcast name below begins with this prefix; the extra keys use a shorter
     * one.
     */
    public static String getPrefix() {
        return "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465100_e4329f60b0.PlaylistManager.";
    }

    /**
     * Intents with ACTION_CANCEL are acted on in onStartCommand. The other three are processed in
     * arrival order by onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465100_e4329f60b0.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465100_e4329f60b0.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465100_e4329f60b0.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465100_e4329f60b0.PlaylistManager.action.SAVE";

    /**
     * BROADCAST_ERROR carries the status name in EXTRA_STATUS. A load that ends without a playlist
     * and without being cancelled uses PLAYLIST_NOT_LOADED instead.
     */
    private static final String BROADCAST_ERROR = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465100_e4329f60b0.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465100_e4329f60b0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465100_e4329f60b0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465100_e4329f60b0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465100_e4329f60b0.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Reports a successful write. Receivers find the file name in EXTRA_FILENAME.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597465100_e4329f60b0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        //The music-is-valid-for-24-hours concept is turned off by default by setting the max age to 0:
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Otherwise it maps the stored enum name back
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        SharedPreferences prefs = cw.getSharedPreferences("com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465100_e4329f60b0.PlaylistManager", MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS"))
            return PlaylistStatus.UNKNOWN;
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Updates the field before the preferences, so a broadcast built right after sees the new
     * value. commit writes synchronously on the calling worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465100_e4329f60b0.PlaylistManager", MODE_PRIVATE);
        // If preferences or an editor are not available, the status is kept only in the field.
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING before any storage
     * is touched. broadcastError then includes that filename only when it is not null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the field so onStartCommand can reach it. onDestroy leaves it alone while the
        // status is SAVING.
        playlistStorage = new Playlist.PlaylistFileTask(playlist);

        try {
            playlistStorage.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            // Any IOException from write ends as ERROR_SAVING with an error broadcast instead of a
            // saved one.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the playlist only when the file opened, was neither cancelled nor failed, and is not
     * too old. Every other path returns null after setting a status, except a cancelled read: that
     * leaves LOADING in place for the caller to replace with CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result;
        playlistStorage = new Playlist.PlaylistFileTask();
        try {
            // now is taken before opening, so the file's age is measured from the start of the
            // read.
            long now = System.currentTimeMillis();
            playlistStorage.open(this, filename);
            if (playlistStorage.isCancelled() || playlistStorage.isFailed()) {
                result = null;
                // A file that is not a playlist file fails without an exception; a cancelled read
                // is reported by the caller.
                if (playlistStorage.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                long fileAgeMillis = now - playlistStorage.timestamp;
                // Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms old,
                // the age exceeds the limit and the result is STALE. A timestamp ahead of now
                // gives a negative age and is also STALE. A maxAgeMillis of 0 skips the check
                // entirely.
                if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                    result = null;
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = playlistStorage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file gets NOT_FOUND, kept apart from other read errors. This catch must
            // come before the IOException one because FileNotFoundException is an IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
            result = null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            result = null;
        }
        return result;
    }

    /**
     * status must already hold the error status. filename and playlistId are added only when not
     * null, so receivers must expect either one to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    public Audioplayer_1597465100_e4329f60b0_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1597465100_e4329f60b0_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Pending or running file tasks are marked cancelled unless a save is underway, so a write
        // in progress is left to finish. A pending or running expansion is cancelled either way.
        if (status != PlaylistStatus.SAVING
                && playlistStorage != null
                && (playlistStorage.isPending() || playlistStorage.isRunning()))
            playlistStorage.state = Playlist.PlaylistFileTask.LoaderState.CANCELLED;
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier request. The cancel intent itself is then
        // queued and ignored by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null)
                    playlistStorage.state = Playlist.PlaylistFileTask.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Stopping the service leads to onDestroy, which also marks the running tasks
                // cancelled.
                stopSelf();
            }
        }

        // Always passed on, so IntentService queues every intent, including cancel intents.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first, so isLoadingOrExpanding reports true while the read
            // runs.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the age limit defaults to one day. createLoadIntent always passes
            // 0, which turns the limit off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist playlist;

            // A null or empty filename fails at once with ERROR_LOADING, before any file is
            // opened.
            if (filename != null && !"".equals(filename))
                playlist = loadPlaylist(filename, maxAgeMillis);
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Checked after the read, so a cancel that arrived in the meantime wins even over a
            // successful load. The playlist is then dropped and currentPlaylist stays unchanged.
            if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(playlist);
                // The audio service is told about the load, once it is not cancelled, before
                // it is broadcast.
                AudioService.onPlaylistLoaded(playlist);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                // Sent with whatever status loadPlaylist left, such as NOT_FOUND, STALE or
                // ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from the shared current playlist. If there is none, it fails with
            // ERROR_EXPANDING and sends neither an id nor a filename.
            final Playlist original = currentPlaylist;
            if (original != null) {
                final String originalId = original.id;
                // These four ids name the string-array resources that are read below.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename leaves the choice to the
                // extra, and savePlaylist then fails with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded;
                // A cancel received before the arrays are read stops the expansion without
                // building anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    final Resources res = getResources();
                    // Without resources, expanded stays null and the request ends as
                    // ERROR_EXPANDING.
                    if (res == null)
                        expanded = null;
                    else {
                        // Stored in the field before the arrays are read and the tracks built, so
                        // a cancel from the main thread can reach it.
                        playlistExpander = new Playlist.PlaylistExpander(original.id, original.title);
                        final String[] files = res.getStringArray(filesResId),
                                titles = res.getStringArray(titlesResId),
                                descriptions = res.getStringArray(descsResId),
                                trackTypes = res.getStringArray(trackTypesResId);
                        //Carry the original playlist's settings over to the expanded one:
                        playlistExpander.currentIndex = original.currentIndex;
                        playlistExpander.shuffle = original.shuffle;
                        playlistExpander.position = original.position;
                        playlistExpander.repeat = original.repeat;
                        expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // A cancel during addTracks or build takes priority over a built result, which is
                // then discarded.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalId);
                } else if (expanded != null) {
                    // The steps run in a fixed order: status first, then the audio service, the
                    // shared playlist and the broadcast. The optional save runs only after the
                    // expanded broadcast, so receivers see EXPANDED before the saved broadcast or
                    // the save error.
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is given the expanded playlist.
                    AudioService.onPlaylistExpanded(expanded);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expanded);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    if (saveAfterExpanding)
                        savePlaylist(expanded, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds at this moment. If it holds nothing,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            //cancelling is handled in onStartCommand
        }
    }
}
