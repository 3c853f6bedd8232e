/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND adds tracks from string-array resources to the current playlist, and SAVE
 * writes the current playlist to a file. The static currentPlaylist holds the playlist between
 * requests, and AudioService is told about each successful load or expand. Every status change is
 * kept in SharedPreferences, so other components can query it through the static helpers. Results
 * go out as local broadcasts. CANCEL is handled on the main thread in onStartCommand by setting
 * volatile flags that the running worker checks.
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
 * Requests are handled in arrival order on one background thread; only onStartCommand and
 * onDestroy run on the main thread, alongside that work.
 */
public class Audioplayer_1597465097_2fb1954376_PlaylistManager extends IntentService
{  
    private static final String SCREEN_NAME = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465097_2fb1954376";
    
    /**
     * Names the SharedPreferences file that holds the persisted status, read back by getStatus and
     * the is* helpers.
     */
    private static final String PREFS_NAME = SCREEN_NAME + ".PlaylistManager";
    
    private static final String LOAD_ACTION = SCREEN_NAME + ".PlaylistManager.action.LOAD";  
    private static final String SAVE_ACTION = SCREEN_NAME + ".PlaylistManager.action.SAVE";
    private static final String EXPAND_ACTION = SCREEN_NAME + ".PlaylistManager.action.EXPAND";
    private static final String CANCEL_ACTION = SCREEN_NAME + ".PlaylistManager.action.CANCEL";
    
    /**
     * Extra keys are shared by request intents and result broadcasts, so a receiver reads
     * FILENAME_EXTRA back under the same key the caller used.
     */
    private static final String FILENAME_EXTRA = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.FILENAME";    
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.MAX_AGE_MILLISECS";
        
    private static final String FILES_RES_ID_EXTRA = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Broadcast suffixes are appended to SCREEN_NAME when sent, so receivers must register for
     * the full concatenated action.
     */
    private static final String PLAYLIST_SAVED_BROADCAST = ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED_BROADCAST = ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR_BROADCAST = ".PlaylistManager.broadcast.ERROR";
    
    /**
     * Single key in the PREFS_NAME preferences; its value is always a PlaylistStatus name written
     * by saveStatus.
     */
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Static so it outlives one service instance and survives from a LOAD to a later EXPAND or
     * SAVE, and so getCurrentPlaylist can read it without a service.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds whichever file task ran last, whether a load or a save, so onDestroy and CANCEL can
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFileTask playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by CANCEL in onStartCommand and checked by the worker; no shown code sets it back to
     * false.
     */
    private volatile boolean cancelled = false;
    
    /**
     * Builds a LOAD request with a max age of 0, which turns off the age check in loadPlaylist, so
     * a playlist of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(Audioplayer_1597465097_2fb1954376_PlaylistManager.LOAD_ACTION, null, context,
                Audioplayer_1597465097_2fb1954376_PlaylistManager.class);
        intent.putExtra(Audioplayer_1597465097_2fb1954376_PlaylistManager.FILENAME_EXTRA, filename);
        intent.putExtra(Audioplayer_1597465097_2fb1954376_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }
    
    public Audioplayer_1597465097_2fb1954376_PlaylistManager()
    {
        super("Audioplayer_1597465097_2fb1954376_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish because status is SAVING; otherwise a pending or
        // running load is marked cancelled so the worker's checks stop it.
        if (this.status != PlaylistStatus.SAVING && 
                this.playlistLoader != null &&
                (this.playlistLoader.isPending() || this.playlistLoader.isRunning()))
        {
            this.playlistLoader.state = Playlist.PlaylistFileTask.LoaderState.CANCELLED;
        }
        
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
        {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Cancellation runs here rather than in onHandleIntent, because the worker is busy with
        // the current request and would only reach a queued CANCEL after that request finished.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Audioplayer_1597465097_2fb1954376_PlaylistManager.CANCEL_ACTION.equals(action))
            {
                this.cancelled = true;
                
                if (this.playlistLoader != null)
                {
                    this.playlistLoader.state = Playlist.PlaylistFileTask.LoaderState.CANCELLED;
                }

                if (this.playlistExpander != null)
                {
                    this.playlistExpander.cancel();
                }
                
                // Asks the service to stop; onDestroy then cancels any unfinished expander.
                this.stopSelf();
            }
        }
        
        // The CANCEL intent is still passed on and queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Audioplayer_1597465097_2fb1954376_PlaylistManager.LOAD_ACTION.equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audioplayer_1597465097_2fb1954376_PlaylistManager.FILENAME_EXTRA);
                // With no extra, a load accepts playlists up to one day old; createLoadIntent
                // always supplies 0, which disables the limit.
                final long maxAgeMs = intent.getLongExtra(Audioplayer_1597465097_2fb1954376_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
                // An empty name is refused before any file is touched, and the error broadcast
                // carries ERROR_LOADING with the filename.
                if (filename == null || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                    
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMs);
                
                // Cancellation wins over success: even a non-null playlist is dropped if the flag
                // or any cancelled loader or expander on this instance is seen.
                if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                        (this.playlistExpander != null && this.playlistExpander.isCancelled()))
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    final Intent playlistLoadedBroadcastIntent = new Intent();
                    playlistLoadedBroadcastIntent.setAction(Audioplayer_1597465097_2fb1954376_PlaylistManager.SCREEN_NAME +
                            Audioplayer_1597465097_2fb1954376_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
                    playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before AudioService is told, so code that calls
                    // getCurrentPlaylist from inside onPlaylistLoaded already sees the new
                    // playlist.
                    Audioplayer_1597465097_2fb1954376_PlaylistManager.currentPlaylist = playlist;
                    // Only a load that was not cancelled reaches the audio service.
                    AudioService.onPlaylistLoaded(playlist);
                    playlistLoadedBroadcastIntent.putExtra(Audioplayer_1597465097_2fb1954376_PlaylistManager.FILENAME_EXTRA, filename);
                    playlistLoadedBroadcastIntent.putExtra(Audioplayer_1597465097_2fb1954376_PlaylistManager.PLAYLIST_ID_EXTRA, playlist.id);
                    this.broadcastManager.sendBroadcast(playlistLoadedBroadcastIntent);
                }
                else
                {
                    // Reached when loadPlaylist returned null without cancellation; STATUS_EXTRA
                    // then tells why, for example STALE, NOT_FOUND or ERROR_LOADING.
                    final Intent playlistNotLoadedBroadcastIntent = new Intent();
                    playlistNotLoadedBroadcastIntent.setAction(Audioplayer_1597465097_2fb1954376_PlaylistManager.SCREEN_NAME +
                            Audioplayer_1597465097_2fb1954376_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
                    playlistNotLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedBroadcastIntent.putExtra(Audioplayer_1597465097_2fb1954376_PlaylistManager.STATUS_EXTRA, this.status.name());
                    playlistNotLoadedBroadcastIntent.putExtra(Audioplayer_1597465097_2fb1954376_PlaylistManager.FILENAME_EXTRA, filename);
                    this.broadcastManager.sendBroadcast(playlistNotLoadedBroadcastIntent);
                }
            }
            else if (Audioplayer_1597465097_2fb1954376_PlaylistManager.EXPAND_ACTION.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Read once into a local, so a setCurrentPlaylist call on another thread can't
                // change which playlist is expanded partway through.
                final Playlist pl = Audioplayer_1597465097_2fb1954376_PlaylistManager.currentPlaylist;
                
                if (pl != null)
                {
                    final String playlistId = pl.id;
                    // Missing resource-id extras default to 0.
                    final int filesResId = intent.getIntExtra(Audioplayer_1597465097_2fb1954376_PlaylistManager.FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(Audioplayer_1597465097_2fb1954376_PlaylistManager.TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(Audioplayer_1597465097_2fb1954376_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(Audioplayer_1597465097_2fb1954376_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(Audioplayer_1597465097_2fb1954376_PlaylistManager.FILENAME_EXTRA);
                    // A save needs a non-empty name: "" gives false, but null still gives true
                    // when the flag is set, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(Audioplayer_1597465097_2fb1954376_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, false);

                    // Catches a CANCEL that arrived before expansion started, so no resources are
                    // read.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    final Resources rs = this.getResources();
                    if (rs != null)
                    {
                        // The expander starts from the current playlist's id and title, and the
                        // following lines copy its description, author, comment and options, so
                        // only the track list grows.
                        this.playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
                        final String[] files = rs.getStringArray(filesResId);
                        final String[] titles = rs.getStringArray(titlesResId);
                        final String[] descriptions = rs.getStringArray(descriptionsResId);
                        final String[] trackTypes = rs.getStringArray(trackTypesResId);
                        this.playlistExpander.description = pl.description;
                        this.playlistExpander.author = pl.author;
                        this.playlistExpander.comment = pl.comment;
                        this.playlistExpander.options = pl.options;
                        expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                    
                    // Checked before the null test, so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist == null)
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // The service, the static field and the broadcast all get the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        final Intent playlistExpandedBroadcastIntent = new Intent();
                        playlistExpandedBroadcastIntent.setAction(Audioplayer_1597465097_2fb1954376_PlaylistManager.SCREEN_NAME +
                                Audioplayer_1597465097_2fb1954376_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
                        playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1597465097_2fb1954376_PlaylistManager.currentPlaylist = expandedPlaylist;
                        playlistExpandedBroadcastIntent.putExtra(Audioplayer_1597465097_2fb1954376_PlaylistManager.PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(playlistExpandedBroadcastIntent);
                        
                        // The save happens only after the expanded broadcast has been sent, so
                        // receivers hear PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding)
                        {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (Audioplayer_1597465097_2fb1954376_PlaylistManager.SAVE_ACTION.equals(action))
            {
                // Setting SAVING first keeps onDestroy from cancelling the file task that
                // savePlaylist creates.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Audioplayer_1597465097_2fb1954376_PlaylistManager.FILENAME_EXTRA);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                this.savePlaylist(Audioplayer_1597465097_2fb1954376_PlaylistManager.currentPlaylist, filename);
            }
            else if (Audioplayer_1597465097_2fb1954376_PlaylistManager.CANCEL_ACTION.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns the playlist only when the file opened without failure or cancellation and passed
     * the age check, and returns null in every other case, with the reason left in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMs)
    {
        Playlist newPlaylist = null;
        this.playlistLoader = new Playlist.PlaylistFileTask();

        try
        {
            // The time is taken before open, so a slow read doesn't count toward the playlist's
            // age.
            final long now = System.currentTimeMillis();
            
            this.playlistLoader.open(this, filename);
            
            if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed())
            {
                // Example: with maxAgeMs of one day, a timestamp two days old gives an age of
                // 172800000 ms, which is over 86400000, so status becomes STALE and null is
                // returned.
                final long playlistAgeMs = now - this.playlistLoader.timestamp;
                // A positive limit rejects playlists that are too old or dated in the future
                if (maxAgeMs > 0L && (playlistAgeMs < 0 || playlistAgeMs > maxAgeMs))
                {
                    this.setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    // getPlaylist runs only on the fresh path, so a stale file is never fully
                    // read.
                    newPlaylist = this.playlistLoader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                }
            }
            else if (this.playlistLoader.isFailed())
            {
                // A file that is not a playlist file fails without an exception; a cancelled
                // read is reported by the caller.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (final FileNotFoundException fnfe)
        {
            // This catch must stay ahead of the IOException catch, because FileNotFoundException
            // is a subclass and Java rejects a catch that can never be reached.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return newPlaylist;
    }

    /**
     * Every call ends with exactly one broadcast: PLAYLIST_SAVED on success, or ERROR with the
     * filename when the input is rejected or the write throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        
        this.setStatus(PlaylistStatus.SAVING);        
        // Replaces the field with a write task, so a later cancel or onDestroy acts on this save
        // and no longer on an earlier load.
        this.playlistLoader = new Playlist.PlaylistFileTask(playlist);

        try
        {
            this.playlistLoader.write(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
        }
        catch (final IOException ioe)
        {
            ioe.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Reads the status that saveStatus stored, so any component with a context can check progress
     * without binding to the service; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        final SharedPreferences sp = context.getSharedPreferences(Audioplayer_1597465097_2fb1954376_PlaylistManager.PREFS_NAME,
                Context.MODE_PRIVATE);
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        if (sp != null && sp.contains(Audioplayer_1597465097_2fb1954376_PlaylistManager.STATUS_KEY))
        {
            // valueOf throws IllegalArgumentException for a name that isn't a PlaylistStatus
            // constant; values written by saveStatus always come from name(), so they read back.
            result = PlaylistStatus.valueOf(sp.getString(Audioplayer_1597465097_2fb1954376_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Example: the result is PREFS_NAME followed by a dot, giving "<SCREEN_NAME>.PlaylistManager."
     */
    public static String getNamePrefix()
    {
        return Audioplayer_1597465097_2fb1954376_PlaylistManager.PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        Audioplayer_1597465097_2fb1954376_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Keeps the in-memory field used by broadcastError and onDestroy in step with the stored value
     * that other components read.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        this.saveStatus(Audioplayer_1597465097_2fb1954376_PlaylistManager.STATUS_KEY, status);
    }
    
    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent playlistSavedBroadcastIntent = new Intent();
        playlistSavedBroadcastIntent.setAction(
                Audioplayer_1597465097_2fb1954376_PlaylistManager.SCREEN_NAME +
                Audioplayer_1597465097_2fb1954376_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
        playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedBroadcastIntent.putExtra(Audioplayer_1597465097_2fb1954376_PlaylistManager.FILENAME_EXTRA, filename);
        this.broadcastManager.sendBroadcast(playlistSavedBroadcastIntent);
    }
    
    /**
     * STATUS_EXTRA is always set from the current status, so setStatus must run before this call;
     * the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(Audioplayer_1597465097_2fb1954376_PlaylistManager.SCREEN_NAME +
                Audioplayer_1597465097_2fb1954376_PlaylistManager.ERROR_BROADCAST);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(Audioplayer_1597465097_2fb1954376_PlaylistManager.STATUS_EXTRA, this.status.name());
        if (filename != null)
        {
            errorBroadcastIntent.putExtra(Audioplayer_1597465097_2fb1954376_PlaylistManager.FILENAME_EXTRA, filename);
        }
        if (playlistId != null)
        {
            errorBroadcastIntent.putExtra(Audioplayer_1597465097_2fb1954376_PlaylistManager.PLAYLIST_ID_EXTRA, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorBroadcastIntent);
    }
    
    private void saveStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences sp = this.getSharedPreferences(
                Audioplayer_1597465097_2fb1954376_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null)
        {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes before returning, unlike apply, so a getStatus call right after a
                // status change sees the new value.
                editor.commit();
            }
        }
    }
    
    static Playlist getCurrentPlaylist()
    {
        return Audioplayer_1597465097_2fb1954376_PlaylistManager.currentPlaylist;
    }
    
    /**
     * These checks read the stored status, not the in-memory field, so they work from any
     * component without a service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = Audioplayer_1597465097_2fb1954376_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = Audioplayer_1597465097_2fb1954376_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = Audioplayer_1597465097_2fb1954376_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
}
