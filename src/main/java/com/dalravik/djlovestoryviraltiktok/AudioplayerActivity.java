package com.dalravik.djlovestoryviraltiktok;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * What the five player screens share: the track list, the status line and the progress bar; the
 * playlist handshake with the screen's own PlaylistManager (LOAD, and EXPAND with save when
 * nothing was loaded); play; the long-press actions (track info, download, cancel, delete);
 * dialogs 2 (track info) and 3 (getting track info); and the screen's own cache in the bound
 * AudioCacheService. Each screen gives its listeners, its info fields and how it reaches its
 * manager.
 */
abstract class AudioplayerActivity extends Activity {
    // The managers' extras, the same strings in every manager.
    private static final String EXTRA_PREFIX = "com.dalravik.djlovestoryviraltiktok.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_CACHE_START = "com.dalravik.djlovestoryviraltiktok.AudioCache.action.START";
    private static final String BROADCAST_CACHE_LOADED = "com.dalravik.djlovestoryviraltiktok.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_CACHE_DELETED = "com.dalravik.djlovestoryviraltiktok.AudioCache.broadcast.DELETED";

    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final int ACTION_TRACK_INFO = 0;
    private static final int ACTION_DOWNLOAD = 1;
    private static final int ACTION_CANCEL_DOWNLOAD = 2;

    private final int titleRes;
    private final int filesRes;
    private final int titlesRes;
    private final int descriptionsRes;
    private final int trackTypesRes;

    /**
     * The text of dialog 2, built by the screen's updateTrackInfo.
     */
    String trackInfoText = "";
    Playlist playlist;
    AudioCacheInterface cache;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ArrayAdapter<String> adapter;
    private TextView statusView;
    private ProgressBar progressBar;
    private PlaylistDataLoader loader;
    private AlertDialog actionsDialog;
    private boolean destroyed;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = getManagerPrefix() + "broadcast.";
            String action = intent.getAction();
            // No saved playlist: build one from the screen's arrays instead.
            if ((broadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((broadcast + "ERROR").equals(action)) {
                stopProgressIndicator();
                statusView.setText(getString(R.string.status_playlist_error, intent.getStringExtra(EXTRA_STATUS)));
            } else if (BROADCAST_CACHE_LOADED.equals(action) || BROADCAST_CACHE_DELETED.equals(action)) {
                refreshViews();
            } else {
                // Given the filter, only PLAYLIST_LOADED or PLAYLIST_EXPANDED reach here; the
                // manager's current playlist is the one to show.
                playlist = getCurrentPlaylist();
                stopProgressIndicator();
                statusView.setText(playlist.title);
                refreshViews();
            }
        }
    };

    private final AudioCacheInterface.StatusListener statusListener = new AudioCacheInterface.StatusListener() {
        @Override
        public void set(String key, CacheItem.Status status) {
            // The listener may be called on another thread; the rows are refreshed on the main
            // thread, and not after onDestroy.
            handler.post(whileAlive(new Runnable() {
                @Override
                public void run() {
                    refreshViews();
                }
            }));
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the app's ServiceBinder, so the service object is reached directly in
            // this process.
            cache = (AudioCacheInterface) ((ServiceBinder<?>) service).getService();
            attachCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only on an unexpected disconnect; the status listener is not cleared here.
            cache = null;
        }
    };

    AudioplayerActivity(int titleRes, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
        this.titleRes = titleRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.trackTypesRes = trackTypesRes;
    }

    // How the screen reaches its own manager.
    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * @return The manager's prefix of its action and broadcast names
     */
    abstract String getManagerPrefix();

    // The screen's own listeners, info fields and error field.
    abstract PlaylistDataLoader.LoadListener createItemDataListener(AudioItem item);

    abstract InfoListener createTrackInfoListener(AudioItem item);

    /**
     * @return What shows the info of an item that has no tags to read
     */
    abstract Runnable createInfoFallback(AudioItem item);

    /**
     * @return What tells that the tags could not be read
     */
    abstract Runnable createInfoFailure();

    /**
     * Builds {@link #trackInfoText} from the screen's info fields.
     */
    abstract void updateTrackInfo();

    /**
     * @return The screen's info flag: set once its info fields are filled
     */
    abstract boolean isTrackInfoSet();

    /**
     * @return The last load error that the screen's item data listener kept, or null
     */
    abstract String getLoadError();

    String getPlaylistFilename() {
        // e.g. a screen class Foo uses "Foo.playlist" and "Foo.cache", so each screen keeps its
        // own files.
        return getClass().getSimpleName() + ".playlist";
    }

    String getCacheFilename() {
        return getClass().getSimpleName() + ".cache";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        setTitle(titleRes);
        statusView = (TextView) findViewById(R.id.status);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        ListView listView = (ListView) findViewById(R.id.tracks);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(playlist.tracks.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showActions(playlist.tracks.get(position));
                return true;
            }
        });

        String broadcast = getManagerPrefix() + "broadcast.";
        // Registered in onCreate and unregistered in onDestroy, so broadcasts are heard while the
        // screen is paused too.
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addAction(broadcast + "ERROR");
        filter.addAction(BROADCAST_CACHE_LOADED);
        filter.addAction(BROADCAST_CACHE_DELETED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Started as well as bound, so that downloads go on after the screen closes.
        startService(new Intent(ACTION_CACHE_START, null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        progressBar.setVisibility(View.VISIBLE);
        statusView.setText(R.string.status_loading_playlist);
        // An answer of PLAYLIST_NOT_LOADED leads to expandPlaylist.
        startService(createLoadIntent(getPlaylistFilename()));
    }

    /**
     * Makes the screen's base playlist the manager's current one and asks the manager to expand
     * it with the screen's four arrays, then save it.
     */
    private void expandPlaylist() {
        // Set first, so the manager expands a fresh base playlist titled from titleRes.
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getString(titleRes)));
        Intent intent = new Intent(getManagerPrefix() + "action.EXPAND");
        // Only the component is taken from the load intent, to reach the same manager.
        intent.setComponent(createLoadIntent(getPlaylistFilename()).getComponent());
        intent.putExtra(EXTRA_FILES_RES_ID, filesRes);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesRes);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsRes);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesRes);
        intent.putExtra(EXTRA_FILENAME, getPlaylistFilename());
        // Saving lets the next start find the playlist and get PLAYLIST_LOADED.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Selects this screen's cache again, since another screen may have selected its own while
        // this one was paused; the first attach happens in onServiceConnected.
        if (cache != null)
            attachCache();
    }

    @Override
    protected void onPause() {
        // Another screen may take the cache over while this one is not in front.
        if (cache != null)
            cache.setStatusListener(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set before teardown, so runnables already posted through whileAlive do nothing from now
        // on.
        destroyed = true;
        if (loader != null)
            loader.cancel();
        if (actionsDialog != null)
            actionsDialog.dismiss();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // The service was also started, so unbinding does not end running downloads.
        unbindService(cacheConnection);
        cache = null;
        super.onDestroy();
    }

    private void attachCache() {
        cache.selectCache(getCacheFilename());
        cache.setStatusListener(statusListener);
        // Refreshed after selecting, so the rows show this screen's cache.
        refreshViews();
    }

    /**
     * Lists the tracks, each with its cache state.
     */
    void refreshViews() {
        adapter.clear();
        // Until the playlist arrives the list stays empty.
        if (playlist == null)
            return;
        for (AudioItem track : playlist.tracks) {
            int state = 0;
            // Cached wins over queued or downloading; any other status shows the plain title.
            if (cache != null && cache.isItemCached(track.location)) {
                state = R.string.state_cached;
            } else if (cache != null && cache.containsItem(track.location)) {
                CacheItem.Status status = cache.getItem(track.location).status;
                if (status == CacheItem.Status.QUEUED)
                    state = R.string.state_queued;
                else if (status == CacheItem.Status.DOWNLOADING)
                    state = R.string.state_downloading;
            }
            adapter.add(state == 0 ? track.title : getString(R.string.track_row, track.title, getString(state)));
        }
    }

    void stopProgressIndicator() {
        progressBar.setVisibility(View.GONE);
    }

    private void play(AudioItem item) {
        if (loader != null)
            loader.cancel();
        progressBar.setVisibility(View.VISIBLE);
        statusView.setText(getString(R.string.status_loading_track, item.title));
        final PlaylistDataLoader.LoadListener listener = createItemDataListener(item);
        loader = new PlaylistDataLoader(item, new PlaylistDataLoader.LoadListener() {
            @Override
            public void onLoaded(PlaylistData data) {
                listener.onLoaded(data);
            }

            @Override
            public void onError(String message, int code) {
                listener.onError(message, code);
                // A cancelled load was replaced by a newer one, which now owns the progress bar
                // and status line.
                if (code != PlaylistDataLoader.ERROR_CANCELLED) {
                    stopProgressIndicator();
                    if (getLoadError() != null)
                        statusView.setText(getLoadError());
                }
            }
        }).start();
    }

    /**
     * Plays the cached file when the cache holds the track, else the item's first entry; the
     * AudioService goes on with the tracks after it.
     */
    void onItemDataLoaded(AudioItem item, PlaylistData data) {
        stopProgressIndicator();
        String location = data.locations.get(0);
        if (cache != null && cache.isItemCached(item.location))
            location = cache.getItemPath(item.location);
        // AudioItem does not override equals, so indexOf finds this very instance; AudioService
        // continues from that index.
        startService(AudioService.createPlayIntent(this, playlist.tracks.indexOf(item), location));
        statusView.setText(getString(R.string.status_playing, item.title));
    }

    private void showActions(final AudioItem item) {
        // Kept so onDestroy can dismiss it.
        actionsDialog = new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setItems(R.array.track_actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onTrackAction(item, which);
                    }
                })
                .show();
    }

    private void onTrackAction(AudioItem item, int action) {
        if (action == ACTION_TRACK_INFO) {
            showTrackInfo(item);
        } else if (cache == null) {
            statusView.setText(R.string.status_cache_not_ready);
        } else {
            if (action == ACTION_DOWNLOAD)
                cache.downloadItem(item.location, false, false, null);
            else if (action == ACTION_CANCEL_DOWNLOAD)
                cache.cancelDownload(item.location);
            else
                cache.deleteItem(item.location);
            refreshViews();
        }
    }

    /**
     * Shows dialog 3 while the tags are read on a background thread, then hands them to the
     * screen's track info listener; a playlist item has no tags to read and gets the screen's
     * info fallback; a read that throws gets the screen's info failure.
     */
    private void showTrackInfo(AudioItem item) {
        showDialog(DIALOG_GETTING_TRACK_INFO);
        if (PlaylistDataLoader.isPlaylistType(item.type)) {
            // Posted rather than run at once, so it runs after dialog 3 is shown.
            handler.post(whileAlive(createInfoFallback(item)));
            return;
        }
        // The source is chosen here, on the main thread, so the reading thread never touches the
        // cache.
        final String source = (cache != null && cache.isItemCached(item.location))
                ? cache.getItemPath(item.location) : item.location;
        final InfoListener listener = createTrackInfoListener(item);
        final Runnable failure = createInfoFailure();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable result;
                try {
                    final TrackInfo info = TrackInfo.read(source);
                    result = new Runnable() {
                        @Override
                        public void run() {
                            listener.onTrackInfo(info);
                        }
                    };
                } catch (Exception e) {
                    result = failure;
                }
                // Back on the main thread; dropped if the screen was destroyed meanwhile.
                handler.post(whileAlive(result));
            }
        }, "TrackInfo").start();
    }

    private Runnable whileAlive(final Runnable runnable) {
        return new Runnable() {
            @Override
            public void run() {
                // destroyed is written and read only on the main thread, since every wrapped
                // runnable is posted to the main looper.
                if (!destroyed)
                    runnable.run();
            }
        };
    }

    /**
     * Adds one line "label: value" to the track info text, when there is a value.
     */
    void appendInfo(StringBuilder text, int labelRes, String value) {
        if (value == null || value.length() == 0)
            return;
        // e.g. two values give "A: x" and "B: y" on two lines, with no trailing newline.
        if (text.length() > 0)
            text.append('\n');
        text.append(getString(labelRes, value));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity creates each dialog once and keeps it; onPrepareDialog updates the text on
        // later shows.
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The message is left as it is until the screen's info fields are set.
        if (id == DIALOG_TRACK_INFO && isTrackInfoSet())
            ((AlertDialog) dialog).setMessage(trackInfoText);
    }
}
