package com.jalvaro.lagupapinka;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The start: Android's part for AudioCacheService, with Robolectric as the host. It creates the
 * service, binds to it, sends it the actions of -Dactions in order, runs every service that gets
 * started (one instance per class), and prints the local broadcasts the service sends and, at the
 * end, what the bound API says of each uri it was given. A step is ACTION[:ARGUMENT][+FLAG...]:
 * DOWNLOAD and DELETE take a uri, the others a cache file name, each FLAG sets that boolean extra
 * (AUTOPLAY also adds an AUTOPLAY_INTENT), and MERGE:FILE starts the loader with MERGE_AND_DELETE as
 * another part of the app does. A step that starts with ~ is sent without running what follows it
 * before the next step is sent. The tests drive the service through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per class, so a class started twice reuses the same instance, as a running
     * Android service would.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    AudioCacheService service;
    AudioCacheApi api;
    private boolean print;
    /**
     * Raised before each startCommand, so ids run 1, 2, 3 across all services.
     */
    private int startId;
    /**
     * Records every local broadcast whose action is in the filter built in start(); it prints them
     * only in run().
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Host.this.broadcasts.add(intent);
            if (Host.this.print) {
                System.out.println("  broadcast " + describe(intent));
            }
        }
    };

    /**
     * Creates the service, binds to it and records what it broadcasts.
     */
    @SuppressWarnings("unchecked")
    Host start() {
        // Goes through controller() so that intents addressed to AudioCacheService later reach
        // this same instance.
        this.service = (AudioCacheService) controller(AudioCacheService.class).get();
        // Binds by calling onBind directly; the returned binder has to be a ServiceBinder for this
        // cast to hold.
        this.api = ((ServiceBinder<AudioCacheApi>) this.service.onBind(new Intent(this.app, AudioCacheService.class))).getService();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalvaro.lagupapinka.AudioCache.broadcast.LOADED");
        filter.addAction("com.jalvaro.lagupapinka.AudioCache.broadcast.SAVED");
        filter.addAction("com.jalvaro.lagupapinka.AudioCache.broadcast.CANCELLED");
        filter.addAction("com.jalvaro.lagupapinka.AudioCache.broadcast.ERROR");
        filter.addAction("com.jalvaro.lagupapinka.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.jalvaro.lagupapinka.AudioCache.broadcast.DOWNLOADING");
        filter.addAction("com.jalvaro.lagupapinka.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.jalvaro.lagupapinka.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.jalvaro.lagupapinka.AudioCache.broadcast.DELETED");
        // An intent with no categories matches a filter whatever categories it lists. This line
        // lets intents that carry DEFAULT match too.
        filter.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.recorder, filter);
        return this;
    }

    /**
     * Builds and creates a service on first use only.
     */
    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = this.services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            this.services.put(type, controller);
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    private void startCommand(Intent intent) throws ClassNotFoundException {
        // Needs an explicit component; post() adds one for plain actions.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        controller(type).withIntent(intent).startCommand(0, ++this.startId);
    }

    /**
     * Sends an action to the service, or starts another service, and runs nothing that follows.
     */
    void post(Intent intent) throws Exception {
        // Plain actions go to AudioCacheService. This sets the component on the caller's own
        // intent.
        if (intent.getComponent() == null) {
            intent.setComponent(new ComponentName(this.app, AudioCacheService.class));
        }
        startCommand(intent);
    }

    /**
     * Sends an action to the service, or starts another service, then runs all that follows.
     */
    void send(Intent intent) throws Exception {
        post(intent);
        settle();
    }

    /**
     * Runs the services that were started, the main looper and the background work until nothing
     * has happened for a second.
     */
    void settle() throws Exception {
        // Ends after a full second with nothing to run, or after 30 seconds in all even if work
        // keeps coming. For example, a thread that posts every half second keeps it going the full
        // 30.
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 30000;
        while (System.currentTimeMillis() - quietSince < 1000 && System.currentTimeMillis() < deadline) {
            boolean busy = false;
            // Drains the queue, including services started by the ones just run.
            for (Intent next; (next = shadowOf(this.app).getNextStartedService()) != null; busy = true) {
                startCommand(next);
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else {
                // Idle rounds sleep so background threads get time and the quiet second can pass.
                Thread.sleep(10);
            }
        }
    }

    /**
     * Destroys a service as Android does when it is stopped.
     */
    void destroy(Class<? extends Service> type) {
        // Removed so the next start of this class builds a new instance; a class that is not
        // running does nothing.
        ServiceController<? extends Service> controller = this.services.remove(type);
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Destroys every service, lets their last work finish and stops recording.
     */
    void stop() throws Exception {
        // Iterates a copy because destroy() removes from the map. Settling after each destroy lets
        // the work it sets off finish.
        for (Class<?> type : new ArrayList<>(this.services.keySet())) {
            destroy(type.asSubclass(Service.class));
            settle();
        }
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.recorder);
    }

    /**
     * Short names; for example, an action ending in broadcast.SAVED gives SAVED.
     */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : this.broadcasts) {
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /**
     * Extras are sorted by key and shown by the part after the last dot, so the output order is
     * stable.
     */
    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                text.append("\n      ").append(key.substring(key.lastIndexOf('.') + 1)).append(" = ").append(extras.get(key));
            }
        }
        return text.toString();
    }

    @Test
    public void run() throws Exception {
        this.print = true;
        start();
        Set<String> uris = new LinkedHashSet<>();
        // Steps are comma separated. With no property only START runs, with an empty file name.
        for (String step : System.getProperty("actions", "START").split(",")) {
            // For example, ~DOWNLOAD:x:y+AUTOPLAY gives action DOWNLOAD, argument x:y and flag
            // AUTOPLAY. Only the first colon splits, so a uri keeps its own colons, but a + inside
            // the argument would split it.
            String[] parts = step.trim().replaceFirst("^~", "").split("\\+");
            String action = parts[0].contains(":") ? parts[0].substring(0, parts[0].indexOf(':')) : parts[0];
            String argument = parts[0].substring(action.length()).replaceFirst("^:", "");
            // Empty steps, such as one left by a trailing comma, are skipped.
            if (action.isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            Intent intent = new Intent("com.jalvaro.lagupapinka.AudioCache.action." + action);
            if (action.equals("MERGE")) {
                // An explicit intent, so post() sends it to the loader instead of
                // AudioCacheService; it still gets FILENAME below.
                intent = new Intent(this.app, AudioCacheLoader.class);
                intent.putExtra("com.jalvaro.lagupapinka.extra.MERGE_AND_DELETE", true);
            }
            if (action.equals("DOWNLOAD") || action.equals("DELETE")) {
                intent.putExtra("com.jalvaro.lagupapinka.extra.FROM_URI", argument);
                uris.add(argument);
            } else {
                intent.putExtra("com.jalvaro.lagupapinka.extra.FILENAME", argument);
            }
            for (int i = 1; i < parts.length; i++) {
                // The flag text is used as the extra name exactly as written.
                intent.putExtra("com.jalvaro.lagupapinka.extra." + parts[i], true);
                if (parts[i].equals("AUTOPLAY")) {
                    Intent play = new Intent("com.jalvaro.lagupapinka.PLAY", Uri.parse(argument));
                    intent.putExtra("com.jalvaro.lagupapinka.extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(this.app, 0, play, PendingIntent.FLAG_IMMUTABLE));
                }
            }
            if (step.trim().startsWith("~")) {
                post(intent);
            } else {
                send(intent);
            }
        }
        // Autoplay PendingIntents are sent as app broadcasts and show up here, not in the
        // recorder.
        for (Intent sent : shadowOf(this.app).getBroadcastIntents()) {
            System.out.println("autoplay intent sent: " + sent);
        }
        System.out.println("in the foreground: " + (shadowOf(this.service).getLastForegroundNotification() != null));
        for (String uri : uris) {
            String path = this.api.getCachedPath(uri);
            // A uri whose cached path has no file prints "no file".
            System.out.println(uri + ": " + this.api.getItem(uri) + ", cached path '" + path + "', "
                    + (new File(path).isFile() ? "file of " + new File(path).length() + " bytes" : "no file"));
        }
        stop();
    }
}
