/*
 * Runs each start command as one job on a single background thread: the job reads the named cache
 * file with AudioCacheMap.readFrom, passes the result to AudioCacheService.registerMap and then
 * sends its answer as a local broadcast. Jobs run in the order they were started, so two loads
 * never overlap.
 */
package com.jalvaro.lagupapinka;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the cache file named by FILENAME into a new map, registers it with AudioCacheService and
 * answers LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends Service {
    /**
     * One worker thread, so file reads run one after another and never block the main thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                String filename = intent.getStringExtra("com.jalvaro.lagupapinka.extra.FILENAME");
                String action;
                try {
                    // FileNotFoundException is caught first because it is a subclass of
                    // IOException, which keeps a missing file apart from a damaged one.
                    AudioCacheService.registerMap(filename, AudioCacheMap.readFrom(AudioCacheLoader.this, filename));
                    action = "com.jalvaro.lagupapinka.AudioCacheLoader.broadcast.LOADED";
                } catch (FileNotFoundException e) {
                    action = "com.jalvaro.lagupapinka.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
                } catch (IOException e) {
                    action = "com.jalvaro.lagupapinka.AudioCacheLoader.broadcast.ERROR";
                }
                Intent answer = new Intent(action);
                answer.addCategory("android.intent.category.DEFAULT");
                answer.putExtra("com.jalvaro.lagupapinka.extra.FILENAME", filename);
                answer.putExtra("com.jalvaro.lagupapinka.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.jalvaro.lagupapinka.extra.MERGE_AND_DELETE", false));
                LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(answer);
                // Stopping by start id leaves the service running while a later start command is
                // still queued.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        this.executor.shutdown();
        super.onDestroy();
    }
}
