/*
 * Opens a screen the way the app does and does the platform's part for it under Robolectric. A
 * loopback HTTP server serves the tracks and M3U files, every MediaPlayer made is recorded, and
 * each started service intent goes to onStartCommand of one instance per class. The constructor
 * resets static state before anything else; savePlaylist writes the file a screen loads, open
 * builds the screen, and settle loops until a condition holds. Static helpers read a screen's rows
 * and status and perform taps and long presses.
 */
package com.dalravik.djlovestoryviraltiktok;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A screen opened as the app opens it, with its saved playlist's tracks on a local HTTP server:
 * Android's part for the services the screen starts (one instance per class, each started intent
 * handed to its onStartCommand) and binds (AudioCacheService), and a user's taps.
 */
final class ScreenRun {
    final Application app = RuntimeEnvironment.getApplication();
    final HttpServer server;
    final String base;
    /**
     * Created directly so its binder can be handed to the screen's bindService.
     */
    final AudioCacheService cacheService;
    /**
     * One instance per service class, so later intents reach the same service and its state.
     */
    final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /** The MediaPlayers that AudioService made, in order. */
    final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    ScreenRun() throws IOException {
        // Static state that a new process starts without.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "instance", null);
        // Each screen's cache map is registered as null under its simple name plus ".cache", e.g.
        // "Audioplayer_1597465095_34550405ab.cache".
        for (Class<?> screen : new Class<?>[]{Audioplayer_1597465095_34550405ab.class, Audioplayer_1597465097_2fb1954376.class,
                Audioplayer_1597465099_96e0d446ee.class, Audioplayer_1597465100_84d2439b93.class,
                Audioplayer_1597465100_e4329f60b0.class})
            AudioCacheService.registerCacheMap(screen.getSimpleName() + ".cache", null);
        // Mounted, so code that checks the external storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Every source reports a 1000 ms duration and no preparation delay, so a track ends after
        // 1 s of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // Shadows are added in creation order, so the last one is the newest player.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioCacheService.class, cacheService);
        // Binding to AudioCacheService hands the screen this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cacheService.onBind(null));
    }

    /** track1.mp3 ... track9.mp3; list.m3u names track2.mp3; empty.m3u names none; else 404. */
    private void serve(HttpExchange exchange) throws IOException {
        // The path without its leading "/", e.g. "/track1.mp3" gives "track1.mp3".
        String name = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        // Only one digit matches, so track10.mp3 gets a 404; tracks are 10000 zero bytes.
        if (name.matches("track\\d\\.mp3"))
            body = new byte[10000];
        else if (name.equals("list.m3u"))
            body = ("#EXTM3U\n#EXTINF:1,Track 2\n" + base + "track2.mp3\n").getBytes("UTF-8");
        else if (name.equals("empty.m3u"))
            body = "#EXTM3U\n".getBytes("UTF-8");
        else
            body = null;
        // A length of -1 sends no body, as a 404 needs; a 200 sends the exact length.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Saves the screen's playlist file: Track 1, Track 2 (an M3U), Track 3, Track 4 (a missing M3U). */
    void savePlaylist(Class<?> screen) throws IOException {
        // The id is the screen's simple name, the same as the file name without ".playlist".
        Playlist playlist = new Playlist(screen.getSimpleName(), "Saved");
        playlist.tracks.add(new AudioItem("Track 1", "", base + "track1.mp3", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Track 2", "", base + "list.m3u", "audio/x-mpegurl"));
        playlist.tracks.add(new AudioItem("Track 3", "", base + "track3.mp3", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Track 4", "", base + "missing.m3u", "audio/x-mpegurl"));
        // Written as the screen's simple name plus ".playlist", the file the screen loads.
        new Playlist.PlaylistFileTask(playlist).write(app, screen.getSimpleName() + ".playlist");
    }

    /** Opens the screen and waits until its list shows n rows. */
    <T extends AudioplayerActivity> ActivityController<T> open(Class<T> screen, final int n) throws Exception {
        // setup runs the activity through create, start and resume before the rows are counted.
        final ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        settle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(controller.get()).size() == n;
            }
        });
        return controller;
    }

    /** Does Android's part until done says so (10 s at most). */
    void settle(Callable<Boolean> done) throws Exception {
        // After 10 s an AssertionError "timed out" fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            // Handles every started intent first; intents that these start are picked up by this
            // same loop.
            while ((intent = shadowOf(app).getNextStartedService()) != null)
                start(intent);
            // Then runs the posted main-thread work, so service results reach the screen before
            // done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // The pause lets the HTTP server and other background threads make progress.
            Thread.sleep(10);
        }
    }

    private void start(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        // Robolectric lists the bind intent with the started ones; it has no action, so it is
        // skipped here.
        if (cls == AudioCacheService.class && intent.getAction() == null)
            return; // the screen's bind, which Robolectric lists with the started services
        Service service = services.get(cls);
        if (service == null) {
            // A service is created with the first intent it receives and kept for later ones.
            service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
            services.put(cls, service);
        }
        // Flags 0 and start id 1 for every intent.
        service.onStartCommand(intent, 0, 1);
    }

    static List<String> rows(AudioplayerActivity screen) {
        ListView list = (ListView) screen.findViewById(R.id.tracks);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    static String status(AudioplayerActivity screen) {
        return ((TextView) screen.findViewById(R.id.status)).getText().toString();
    }

    static void tap(AudioplayerActivity screen, int row) {
        ListView list = (ListView) screen.findViewById(R.id.tracks);
        // A null view is enough for the list to call its click listener for the row.
        list.performItemClick(null, row, row);
    }

    /** Long-presses a row and picks one of its actions (0 track info ... 3 delete download). */
    static void longPress(AudioplayerActivity screen, int row, int action) {
        ListView list = (ListView) screen.findViewById(R.id.tracks);
        // The listener is called directly with a null view; the action dialog it shows is then the
        // latest alert dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(actions).clickOnItem(action);
    }

    /** The location the latest MediaPlayer plays. */
    boolean playing(String location) {
        // False while no player has been made; otherwise compares the newest player's data source
        // with the location's.
        return !players.isEmpty() && players.get(players.size() - 1).getDataSource().equals(DataSource.toDataSource(location));
    }
}
