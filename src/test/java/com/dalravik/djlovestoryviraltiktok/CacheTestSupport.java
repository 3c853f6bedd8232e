package com.dalravik.djlovestoryviraltiktok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService started and bound as a screen does, tracks on a local HTTP server, and
 * Android's part for the services it starts: one instance per class, each started intent handed to
 * its onStartCommand, worker loopers idled until nothing is left to do.
 */
class CacheTestSupport {

    /**
     * These names must match the cache's own action, broadcast and extra names.
     */
    static final String PREFIX = "com.dalravik.djlovestoryviraltiktok.";
    static final String START = PREFIX + "AudioCache.action.START";
    static final String DOWNLOAD = PREFIX + "AudioCache.action.DOWNLOAD";
    static final String DELETE = PREFIX + "AudioCache.action.DELETE";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_FILE = PREFIX + "extra.FILE";

    final Application app = RuntimeEnvironment.getApplication();
    final HttpServer server;
    final String base;
    final List<String> acceptHeaders = new ArrayList<>();
    /** The slow track sends its first part, then waits for this gate. */
    final CountDownLatch slowGate = new CountDownLatch(1);
    /**
     * Counted down once slow.mp3's first half is written and flushed.
     */
    final CountDownLatch slowStarted = new CountDownLatch(1);

    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    final AudioCacheInterface cache;
    /** What the bound client's status listener heard: "key STATUS". */
    final List<String> statuses = new ArrayList<>();
    /** The cache's own local broadcasts, by their last name part. */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One instance per service class, reused for later starts as Android does.
     */
    final Map<Class<?>, Service> started = new HashMap<>();
    /**
     * Start id 1 goes to the controller's first command; later starts take 2, 3, ...
     */
    private int startId = 1;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    CacheTestSupport() throws IOException {
        // The service sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run inline, so their work is done when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Port 0 picks any free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DOWNLOADING",
                "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        // A filter matches only if it holds every category the intent carries, so broadcasts with
        // DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // The registry of cache maps is static: start with none, as a new process does
        for (String key : new String[]{"A", "B"}) {
            AudioCacheService.registerCacheMap(key, null);
        }
        // The START intent with start id 1, as when a screen starts the service.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(START)).create().startCommand(0, 1);
        service = controller.get();
        // The binder is cast unchecked to the interface the screens use.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheInterface> binder =
                (ServiceBinder<AudioCacheInterface>) service.onBind(new Intent(app, AudioCacheService.class));
        cache = binder.getService();
        cache.setStatusListener(new AudioCacheInterface.StatusListener() {
            @Override
            public void set(String key, CacheItem.Status status) {
                statuses.add(key + " " + status);
            }
        });
    }

    /**
     * track1.mp3 ... track9.mp3: N * 10000 bytes of audio/mpeg; slow.mp3 waits for the gate
     * half-way; page.html is text/html; anything else is 404.
     */
    private void serve(HttpExchange exchange) throws IOException {
        // Drop the leading "/" so "/track1.mp3" becomes "track1.mp3".
        String name = exchange.getRequestURI().getPath().substring(1);
        // Handler threads and the test thread both touch this list.
        synchronized (acceptHeaders) {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
        }
        // slow.mp3 and page.html both send 20000 bytes.
        byte[] body = new byte[20000];
        if (name.matches("track[1-9]\\.mp3")) {
            // The digit sets the size: track3.mp3 is 3 * 10000 = 30000 bytes.
            body = new byte[(name.charAt(5) - '0') * 10000];
        } else if (!name.equals("slow.mp3") && !name.equals("page.html")) {
            // -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            if (name.equals("slow.mp3")) {
                // The first 10000 bytes, flushed so the client can count progress before the gate.
                out.write(body, 0, 10000);
                out.flush();
                slowStarted.countDown();
                // Waits at most 10 seconds, then sends the rest anyway.
                slowGate.await(10, TimeUnit.SECONDS);
                out.write(body, 10000, 10000);
            } else {
                out.write(body);
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    /**
     * Hand a started intent to its service, created on first use as Android does.
     */
    Service start(Intent intent) {
        try {
            // The intent must name its component explicitly.
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Service target = started.get(cls);
            if (target == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> serviceClass = (Class<? extends Service>) cls;
                // Created on first use only; later intents for the class reach the same instance.
                target = Robolectric.buildService(serviceClass, intent).create().get();
                started.put(cls, target);
            }
            // Each start gets a new, higher start id.
            target.onStartCommand(intent, 0, ++startId);
            return target;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Start what was started, let the workers and the main looper run, until all is quiet.
     */
    void settle() {
        // At most 100 rounds; a job that keeps restarting fails the test.
        for (int round = 0; round < 100; round++) {
            boolean busy = false;
            Intent intent;
            // Hand over every service intent started since the last round.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only loopers whose threads still run; the main looper is idled below.
                if ((looper != Looper.getMainLooper()) && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // A round is busy if it started a service or the main looper had work; worker looper
            // work alone does not count.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy) {
                return;
            }
        }
        throw new AssertionError("never settled");
    }

    /** Download a track through the bound interface and let it all run. */
    String download(String name) {
        cache.downloadItem(base + name, false, false, null);
        settle();
        return cache.getItemPath(base + name);
    }

    /** Send the service one of its own intents. */
    void send(String action, String extra, String value) {
        Intent intent = new Intent(action);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        // Called directly on the bound service, bypassing the started map.
        service.onStartCommand(intent, 0, ++startId);
        settle();
    }

    List<String> broadcastNames() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            // The part after the last dot, e.g. "DOWNLOADED".
            names.add(action.substring(action.lastIndexOf('.') + 1));
        }
        return names;
    }

    /** The download notification as it is now, null if none is shown. */
    Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by the id the download notification is posted under.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    /** Wait until the download notification shows progress; return it. */
    Notification awaitProgress() throws InterruptedException {
        // Up to 500 tries 10 ms apart, about 5 seconds in all.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = notification();
            // Progress above 0 means the first bytes have been counted.
            if ((notification != null) && (notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0)) {
                return notification;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no progress shown");
    }

    /** Stop the service (its receivers stay otherwise in the static broadcast manager) and the server. */
    void close() {
        // Open the gate first so a handler still waiting on slow.mp3 returns.
        slowGate.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        // Stop at once, with no grace period for open exchanges.
        server.stop(0);
    }
}
