/*
 * IntentService that loads, expands and saves playlists on its worker thread, handling queued
 * LOAD, EXPAND and SAVE intents one at a time. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static getStatus helpers can report
 * progress to callers that hold no service instance. Results go out as local broadcasts carrying
 * filenames, playlist IDs and status names. The playlist itself is kept in a static cache that
 * EXPAND and SAVE read, so a LOAD or setLoadedPlaylist must come first. CANCEL is caught in
 * onStartCommand, on the main thread, and sets flags that the worker checks between steps.
 */
package com.dalravik.djlovestoryviraltiktok;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597465099_96e0d446ee_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share this base, while extras use EXTRA_PREFIX, which lacks the
     * class segment.
     */
    private static final String PREFIX = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465099_96e0d446ee.PlaylistManager.";
    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String EXTRA_PREFIX = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    /**
     * Preferences file holding the single STATUS_PREF entry that setStatus writes and getStatus
     * reads.
     */
    private static final String PREFS = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465099_96e0d446ee.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String STATUS_PREF = "STATUS";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Static, so the cached playlist outlives each service instance for as long as the process
     * lives; LOAD and a successful EXPAND replace it.
     */
    private static Playlist loadedPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Set from onStartCommand on the main thread and read by the worker; once set, it stays set
     * for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last status written to preferences; broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the load task during LOAD and the write task during a save, so onDestroy consults
     * status before cancelling it.
     */
    private volatile Playlist.PlaylistFileTask loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Names the worker thread that IntentService uses for onHandleIntent.
     */
    public Audioplayer_1597465099_96e0d446ee_PlaylistManager() {
        super("Audioplayer_1597465099_96e0d446ee_PlaylistManager");
    }

    /**
     * Returns the shared base of action and broadcast names, not ACTION_PREFIX.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    //
    // Caches of the loaded playlist
    //
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    //
    // Read/write current status in shared preferences
    //
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Yields UNKNOWN when the key is absent; otherwise valueOf parses the enum name stored by
        // writeStatusPref.
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF))
            retVal = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        return retVal;
    }

    /**
     * Field and preference are updated together, so in-service checks and outside callers of
     * getStatus agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatusPref(STATUS_PREF, newStatus);
    }

    //
    // Convenience getters/static creators for Intents and convenience getters
    //
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597465099_96e0d446ee_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness test in loadPlaylist (it needs maxAge > 0),
        // so a file of any age loads as FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean retVal = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING)
            retVal = true;
        return retVal;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean retVal = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            retVal = true;
        return retVal;
    }

    /**
     * EXPANDING counts here because an EXPAND intent with saveAfterExpanding goes on to call
     * savePlaylist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean retVal = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            retVal = true;
        return retVal;
    }

    //
    // Android service overrides
    //   onCreate,         // get LocalBroadcastManager for sending back loaded, error, and loaded-not messages
    //   onDestroy,        // cleanup loaderTask and playlist expander if they exist
    //   onHandleIntent,
    //   onStartCommand,   // process cancels before handleIntent
    //

    @Override
    public void onCreate() {
        // Every onHandleIntent path broadcasts, and the lifecycle runs onCreate before any intent
        // is delivered, so broadcaster is set by then.
        super.onCreate();
        // create the broadcaster
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The shared loader is left alone while SAVING, so an in-progress write is not marked
        // cancelled; only a running or pending load is.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending())
                loader.state = Playlist.PlaylistFileTask.LoaderState.CANCELLED;
        }
        // A running or pending expansion is cancelled so it stops when the service goes away.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                //
                // LOAD
                //
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit defaults to one day; intents from
                // createLoadIntent always carry 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails at once with ERROR_LOADING; with null, broadcastError
                // adds no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load the playlist
                Playlist playlist = loadPlaylist(filename, maxAge);
                // return (don't broadcast a "not loaded" message) if cancelled
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Any of the three cancel sources overrides the status loadPlaylist set, and
                    // the outcome goes out as an error broadcast.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // broadcast the result
                if (playlist != null) {
                    // At this point loadPlaylist has set FRESH; the intent carries only filename
                    // and ID, and receivers read the playlist from the static cache.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // cache & broadcast the loaded playlist
                    loadedPlaylist = playlist;
                    // there's a loaded playlist, so use it in service operation
                    AudioService.onPlaylistLoaded(playlist);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status is whatever loadPlaylist left, e.g. STALE when the file's age
                    // exceeded maxAge, or NOT_FOUND.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                //
                // EXPAND
                //
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a later setLoadedPlaylist does not change the
                // playlist expanded in this run.
                Playlist currentPlaylist = loadedPlaylist;

                // if there is no current playlist, can't build expanded version
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept for the error broadcasts below.
                String playlistID = currentPlaylist.id;
                // Resource ID 0 is never valid, so each of the four array extras must be supplied
                // or getStringArray throws Resources.NotFoundException.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables the save even if the extra is true; a null filename
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // expand the playlist
                Playlist expandedPlaylist = null;
                // Checked before any resource work so a cancel queued earlier skips the expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }

                // If resources are null the expander is never built, expandedPlaylist stays null,
                // and the run ends as ERROR_EXPANDING.
                Resources resources = getResources();
                if (resources != null) {
                    // build the expanded playlist from the resource arrays
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    String[] filesArray = resources.getStringArray(filesResID);
                    String[] titlesArray = resources.getStringArray(titlesResID);
                    String[] descriptionsArray = resources.getStringArray(descriptionsResID);
                    String[] trackTypesArray = resources.getStringArray(trackTypesResID);
                    // These four fields are copied from the current playlist so the expanded one
                    // keeps them.
                    expander.timeDelta = currentPlaylist.timeDelta;
                    expander.gracenoteID = currentPlaylist.gracenoteID;
                    expander.clientID = currentPlaylist.clientID;
                    expander.clientTag = currentPlaylist.clientTag;
                    expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                }

                // report a cancelled expansion
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                // broadcast the result
                if (expandedPlaylist != null) {
                    // Status moves EXPANDED, and then SAVING and SAVED when a save follows, so the
                    // expanded broadcast always goes out before the saved or error broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    // hand the playlist to the audio service
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // cache & broadcast the expanded playlist
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the cache makes later SAVE or EXPAND intents act on the expanded
                    // playlist.
                    loadedPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(expandedIntent);
                    // save the playlist if option was selected
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    // else there was an error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                //
                // SAVE
                //
                // set the status & save
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is cached; with nothing loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //
                // CANCEL
                //     Cancellation is handled in onStartCommand.
                //
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService delivers intents here on the main thread as they arrive, before queueing
        // them, so CANCEL takes effect while an earlier job is still running on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistFileTask.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stops the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // The super call still queues the intent; a CANCEL then reaches onHandleIntent, which does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    //
    // private methods
    //   loadPlaylist
    //   savePlaylist
    //   writeStatusPref
    //   broadcastError
    //   broadcastPlaylistSaved
    //

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist retVal = null;
        PlaylistStatus errorStatus = null;
        // Stored in the field before open so a concurrent cancel can mark this task.
        loader = new Playlist.PlaylistFileTask();
        try {
            // Time is taken before open, so the time the read takes does not add to the age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                // a playlist older than maxAge is reported as stale
                long age = now - loader.timestamp;
                // A negative age (timestamp in the future) also counts as stale. Example: maxAge =
                // 86,400,000 ms and a timestamp 90,000,000 ms ago gives age > maxAge, so STALE and
                // null is returned.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    retVal = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (loader.isFailed()) {
                // not a playlist file
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        } catch (FileNotFoundException e) {
            // This catch must come before IOException, since FileNotFoundException is a subclass
            // of it.
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        // A cancelled load sets no status here; the caller reports it as CANCELLED_LOADING.
        if (errorStatus != null)
            setStatus(errorStatus);
        return retVal;
    }

    /**
     * A null playlist, or a null or empty filename, fails with ERROR_SAVING and an error
     * broadcast, and nothing is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // check playlist and filename
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // create a loader with the playlist to manage saving/loading for filename
        loader = new Playlist.PlaylistFileTask(playlist);
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The blocking commit runs only from the worker thread, and getStatus sees the new value once
     * it returns.
     */
    private void writeStatusPref(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status; filename and ID are added only when non-null, so
     * receivers must handle missing extras, as in EXPAND failures, which pass no filename.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Sent only after write returned without an IOException and status became SAVED.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

}
