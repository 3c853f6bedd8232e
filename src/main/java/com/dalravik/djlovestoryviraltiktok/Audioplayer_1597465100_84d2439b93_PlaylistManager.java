/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result by local broadcast. A load reads a playlist file, keeps it only if it is
 * young enough, and hands it to AudioService. An expand builds a larger playlist from the loaded
 * one plus string-array resources, and can then save it. The current playlist sits in a static
 * field shared with other classes, and each status change is also written to SharedPreferences for
 * outside queries. Cancel requests skip the queue in onStartCommand and mark the running file task
 * or expander.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597465100_84d2439b93_PlaylistManager extends IntentService {
	private static final String SCREEN_NAME = "com.dalravik.djlovestoryviraltiktok"
			+ ".Audioplayer_1597465100_84d2439b93";

	/**
	 * Name of the SharedPreferences file that holds the persisted status under KEY_STATUS;
	 * readStatus and saveStatus both use it.
	 */
	public static final String PREFERENCES_NAME = SCREEN_NAME + ".PlaylistManager";

	static final String ACTION_PREFIX = SCREEN_NAME + ".PlaylistManager.action.";

	static final String BROADCAST_PREFIX =
			SCREEN_NAME + ".PlaylistManager.broadcast.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";

	private static final String BROADCAST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String BROADCAST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX =
			"com.dalravik.djlovestoryviraltiktok" + ".PlaylistManager.extra.";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance and is shared with callers of getLoadedPlaylist
	 * and setLoadedPlaylist; a successful load or expand replaces it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL in onStartCommand and never cleared, so it holds for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Kept in fields so a cancel or onDestroy on the main thread can reach the task the worker is
	 * running.
	 */
	private volatile Playlist.PlaylistFileTask playlistFile;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(final Context context,
			final String playlistFilename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
				context,
				Audioplayer_1597465100_84d2439b93_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the freshness check in loadPlaylist; an intent without this
		// extra would use one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audioplayer_1597465100_84d2439b93_PlaylistManager() {
		super("Audioplayer_1597465100_84d2439b93_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so they work from any component
	 * without a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							DateUtils.DAY_IN_MILLIS);

			// A missing or empty filename fails before any file access; when it was null the error
			// broadcast carries no filename.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist playlist =
						loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after the read, so a cancel during the read gives
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelRequested ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					AudioService.onPlaylistLoaded(playlist);
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					// A null playlist without a cancel carries the status loadPlaylist set, for
					// example STALE or NOT_FOUND, in EXTRA_STATUS.
					broadcastPlaylistNotLoaded(filename);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Works on a snapshot of the static playlist, so a setLoadedPlaylist call during this
			// run does not change what is expanded.
			final Playlist playlistToExpand = loadedPlaylist;

			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = playlistToExpand.id;

			final int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null one passes this check, and savePlaylist
			// then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding =
					!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			final Playlist expandedPlaylist;
			// A cancel that arrived before this point stops the expand before any resource is
			// read.
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else {
				final Resources resources = getResources();
				if (resources == null) {
					expandedPlaylist = null;
				} else {
					// The expander is kept in the field, so a CANCEL arriving during addTracks can
					// reach it.
					expander = new Playlist.PlaylistExpander(playlistToExpand.id,
							playlistToExpand.title);
					final String[] files =
							resources.getStringArray(filesResId);
					final String[] titles =
							resources.getStringArray(titlesResId);
					final String[] descriptions =
							resources.getStringArray(descriptionsResId);
					final String[] trackTypes =
							resources.getStringArray(trackTypesResId);
					expander.author = playlistToExpand.author;
					expander.artwork = playlistToExpand.artwork;
					expander.album = playlistToExpand.album;
					expander.basePath = playlistToExpand.basePath;

					expandedPlaylist = expander.addTracks(files, titles,
							descriptions, trackTypes).build();
				}
			}

			// A cancel during addTracks marks the expander cancelled; this check then reports
			// CANCELLED_EXPANDING and drops the built list.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// The service is told with the expanded playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				broadcastPlaylistExpanded(expandedPlaylist);

				// Saving runs on the same worker thread, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever playlist is loaded now; savePlaylist reports ERROR_SAVING if there is
			// none.
			final Playlist playlist = loadedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Runs on the main thread before the intent is queued, which is how a cancel reaches the
		// job the worker is busy with; the queued CANCEL itself does nothing in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFileTask.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels a file task or expander still
				// pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A file task used for saving is left alone, so a write in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFileTask.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	private Playlist loadPlaylist(final String playlistFilename,
			final long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFileTask();
		try {
			// The time is taken before opening, so the age does not include how long the open
			// took.
			final long currentTimeMillisecs = System.currentTimeMillis();
			playlistFile.open(this, playlistFilename);
			if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
				final long ageMillisecs =
						currentTimeMillisecs - playlistFile.timestamp;
				// With a max age of one day (86,400,000 ms) and a file stamped 3,600,000 ms ago,
				// the age is in range and the playlist is read. A stamp in the future gives a
				// negative age and STALE, unless the limit is 0 or less.
				if (maxAgeMillisecs <= 0 || ageMillisecs >= 0 &&
						ageMillisecs <= maxAgeMillisecs) {
					playlist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (playlistFile.isFailed()) {
				// A file that is not a playlist file fails without an exception; a cancelled
				// read is reported by the caller.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// A missing file gives NOT_FOUND, kept apart from other read errors that give
			// ERROR_LOADING; both leave the result null.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Lets other classes replace the shared playlist; the next expand or save works on whatever is
	 * set here.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		Audioplayer_1597465100_84d2439b93_PlaylistManager.loadedPlaylist =
				playlist;
	}

	private void savePlaylist(final Playlist playlist,
			final String playlistFilename) {
		IOException ioException = null;
		// Writes only with a playlist and a non-empty filename; any missing input or write failure
		// ends in ERROR_SAVING and an error broadcast.
		if (playlist != null &&
				playlistFilename != null &&
				!"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFileTask(playlist);
			try {
				playlistFile.write(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
			} catch (IOException e) {
				ioException = e;
				e.printStackTrace();
			}
		}
		if (playlist == null ||
				playlistFilename == null ||
				"".equals(playlistFilename) ||
				ioException != null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * Common start of every ACTION_ and BROADCAST_ name, so a receiver can match this service's
	 * intents by prefix; the EXTRA_ names use a different root.
	 */
	public static String getIntentPrefix() {
		return SCREEN_NAME + ".PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored enum name is turned
	 * back into a status with valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences =
				contextWrapper.getSharedPreferences(PREFERENCES_NAME,
						ContextWrapper.MODE_PRIVATE);
		if (preferences != null &&
				preferences.contains(KEY_STATUS)) {
			final String statusName =
					preferences.getString(KEY_STATUS,
							PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}

		return playlistStatus;
	}

	/**
	 * The field feeds this instance's broadcasts; the preference copy feeds readStatus callers
	 * elsewhere.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	private void broadcastPlaylistNotLoaded(final String playlistFilename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(final Playlist playlist,
			final String playlistFilename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver that calls getLoadedPlaylist sees the new playlist.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(final String playlistFilename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String playlistFilename,
			final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// All failures share this one action, so the status name is what lets receivers tell
		// NOT_FOUND, cancelled and error cases apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences preferences =
				getSharedPreferences(PREFERENCES_NAME,
						ContextWrapper.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so a readStatus right after setStatus sees the new
				// value.
				editor.commit();
			}
		}
	}
}
