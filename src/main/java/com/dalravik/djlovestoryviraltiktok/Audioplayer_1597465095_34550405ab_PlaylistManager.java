/*
 * Background worker that loads, expands and saves a playlist one request at a time, driven by
 * LOAD, EXPAND, SAVE and CANCEL intents. Each request moves a status through setStatus, which
 * keeps a field and a shared-preferences copy in step, so static helpers such as isExpanding can
 * read progress from outside the service. Results go out as local broadcasts, and a loaded or
 * expanded playlist is stored in the static current playlist and passed to AudioService. A LOAD,
 * an EXPAND or setCurrentPlaylist must fill that static playlist before SAVE or EXPAND can use it.
 * CANCEL is caught in onStartCommand, which flags the running task and expander.
 */
package com.dalravik.djlovestoryviraltiktok;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.dalravik.djlovestoryviraltiktok.Playlist.PlaylistExpander;
import com.dalravik.djlovestoryviraltiktok.Playlist.PlaylistFileTask;
import com.dalravik.djlovestoryviraltiktok.Playlist.PlaylistFileTask.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597465095_34550405ab_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist; a
	 * successful LOAD or EXPAND replaces it.
	 */
	private static Playlist mPlaylist;
	
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile PlaylistFileTask mTask;
	private volatile PlaylistExpander mExpander;
	private volatile boolean mCancelled;
	/**
	 * broadcastError and the not-loaded broadcast send this value's name, so setStatus has to run
	 * before them.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onCreate; every broadcast goes through it.
	 */
	private LocalBroadcastManager mBroadcaster;
	
	public Audioplayer_1597465095_34550405ab_PlaylistManager() {
		super("Audioplayer_1597465095_34550405ab_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the staleness check; without the
	 * extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		 Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597465095_34550405ab_PlaylistManager.class);
		  intent.putExtra(EXTRA_FILENAME, filename);
		  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		  return intent;
	}
	
	/**
	 * Returns null on cancel, failure, staleness or a missing file, and each case except cancel
	 * records its own status. A max age of 0 or less skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
		Playlist result = null;
		    // Create a file task to read the playlist file
		mTask = new PlaylistFileTask();
		try {
			// The clock is read before the file is opened, so the age is measured from the start
			// of the load.
			long currentMillis = System.currentTimeMillis();
			mTask.open(this, filename);
			if (mTask.isCancelled() || mTask.isFailed()) {
				// A file that is not a playlist file fails without an exception
				if (mTask.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			long ageMillis = currentMillis - mTask.timestamp;
			// Example: with a one-day limit, a file stamped 25 hours ago is over the limit and
			// STALE; a stamp in the future gives a negative age and is also STALE.
			if (maxPlaylistAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxPlaylistAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			result = mTask.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return result;
		}
		return result;
	}
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_TITLES_RES_ID = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Returns UNKNOWN when nothing has been stored; the stored text comes from name() in
	 * putStatus, so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFS_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
	    return result;
	}

	public static final String ACTION_LOAD = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465095_34550405ab.PlaylistManager.action.LOAD";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_FILENAME = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.FILENAME";
	
	public static String getActionPrefix() {
		return "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465095_34550405ab.PlaylistManager.";
	}

	public static final String STATUS_PREFS_FILE = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465095_34550405ab.PlaylistManager";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465095_34550405ab.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	static void setCurrentPlaylist(Playlist playlist) {
		mPlaylist = playlist;
	}
	
	public static final String STATUS_PREFS_KEY_STATUS = "STATUS";

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast;
	 * otherwise status goes SAVING, then SAVED or ERROR_SAVING, each with its own broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Held in mTask, so a CANCEL in onStartCommand can mark this write; onDestroy leaves
			// it alone because status is SAVING.
			mTask = new PlaylistFileTask(playlist);
			try {
				mTask.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	public static final String ACTION_SAVE = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465095_34550405ab.PlaylistManager.action.SAVE";
	
	/**
	 * The field serves this instance's broadcasts, the stored copy serves readStatus from any
	 * context.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		putStatus(STATUS_PREFS_KEY_STATUS, status);
	}

	public static final String ACTION_EXPAND = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465095_34550405ab.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_CANCEL = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465095_34550405ab.PlaylistManager.action.CANCEL";
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		mBroadcaster.sendBroadcast(intent);
	}
	
private void putStatus(String key, PlaylistStatus status) {
	SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_FILE, MODE_PRIVATE);
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
	        editor.putString(key, status.name());
	        // commit writes synchronously, so the new status is in the preferences file before the
	        // caller's next step.
	        editor.commit();
		}
	}
}

public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String BROADCAST_ERROR = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465095_34550405ab.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.STATUS";
	
	/**
	 * Sends the current mStatus, so callers set the failing status first; filename and playlist id
	 * are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		mBroadcaster.sendBroadcast(intent);
	}

	public static final String BROADCAST_PLAYLIST_SAVED = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465095_34550405ab.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_FILES_RES_ID = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.FILES_RES_ID";
	
	static Playlist getCurrentPlaylist() {
		return mPlaylist;
	}

	public static final String EXTRA_PLAYLIST_ID = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465095_34550405ab.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * These checks read the persisted status, not mStatus, so they work from any context without a
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalravik.djlovestoryviraltiktok.Audioplayer_1597465095_34550405ab.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		    // Make sure any tasks are canceled
		  if (mStatus != PlaylistStatus.SAVING && mTask != null && (mTask.isPending() || mTask.isRunning())) {
			  mTask.state = LoaderState.CANCELLED;
		  }
		  if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
			  mExpander.cancel();
		  }
		  super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs this on its worker thread, one intent at a time in arrival order.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING stays set for the whole read, which isLoadingOrExpanding reports to other
			// components.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent; 0 or less disables the age check.
			final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
				// Any cancel flag wins over the load result, so a playlist read before CANCEL
				// arrived is dropped and not stored.
				if (mCancelled || (mTask != null && mTask.isCancelled()) || (mExpander != null && mExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_1597465095_34550405ab_PlaylistManager.mPlaylist = playlist;
						// The audio service is told only of a load that was not cancelled
						AudioService.onPlaylistLoaded(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						mBroadcaster.sendBroadcast(broadcastIntent);
					} else {
						// loadPlaylist already set NOT_FOUND, STALE or ERROR_LOADING, which goes
						// out as the status extra.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						mBroadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
		} else {
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audioplayer_1597465095_34550405ab_PlaylistManager.mPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					// Each id defaults to 0 when absent, which is not a valid resource id, so
					// callers supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True only with the extra set and a filename other than the empty string; a
					// null filename still passes, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = (!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					// A CANCEL already received ends the job before any resource is read.
					if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the current playlist's id, title and metadata,
							// then adds tracks from the four string arrays.
							mExpander = new PlaylistExpander(playlist.id, playlist.title);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);
							mExpander.description = playlist.description;
							mExpander.artwork = playlist.artwork;
							mExpander.author = playlist.author;
							mExpander.genre = playlist.genre;
							expandedPlaylist = mExpander.addTracks(files, titles, descriptions, types).build();
						}
					}
					// A cancel during addTracks or build is checked before the result is used.
					if (mExpander != null && mExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first, then the static playlist is replaced and
							// the broadcast sent; an optional save follows with its own status and
							// broadcast.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1597465095_34550405ab_PlaylistManager.mPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							mBroadcaster.sendBroadcast(broadcastIntent);
							if (saveAfter) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else {
				if (ACTION_SAVE.equals(action)) {
					// Writes the static current playlist; savePlaylist sets SAVING again before
					// writing.
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(Audioplayer_1597465095_34550405ab_PlaylistManager.mPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				} else {
					if (ACTION_CANCEL.equals(action)) {
						// Cancelling is handled in onStartCommand
					} 
				}
			}
		} 
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL
			// reaches a job that onHandleIntent is still running.
			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;
				if (mTask != null) {
					mTask.state = LoaderState.CANCELLED;
				}
				if (mExpander != null) {
					mExpander.cancel();
				}
				// After stopSelf, onDestroy cancels a task or expander that is still pending or
				// running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
