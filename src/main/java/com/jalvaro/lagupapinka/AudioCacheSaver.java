package com.jalvaro.lagupapinka;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the map registered under FILENAME to that cache file and answers SAVED, with the TIMESTAMP
 * at which it began, or ERROR when no map is registered under that name or the write fails. It works
 * in the foreground.
 */
public class AudioCacheSaver extends Service {
    /**
     * This ID differs from the updater's 2, so each service has its own notification.
     */
    private static final int NOTIFICATION_ID = 1;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The notification that the saver and the updater show while they work, on the service's
     * channel.
     */
    static Notification foregroundNotification(Context context) {
        // The "audio_cache" id must match the service's channel. On Android 8 and later, a
        // notification on a channel that was never created is not shown.
        return new NotificationCompat.Builder(context, "audio_cache").setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // This runs on every start, before the work is queued, so the service is in the foreground
        // for the whole write.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                String filename = intent.getStringExtra("com.jalvaro.lagupapinka.extra.FILENAME");
                String action = "com.jalvaro.lagupapinka.AudioCacheSaver.broadcast.ERROR";
                // With no map registered under this name, nothing is written and ERROR goes out.
                AudioCacheMap map = AudioCacheService.getMap(filename);
                // The time is taken before the write, so any change made while the write runs has
                // a later time than the one reported.
                long started = System.currentTimeMillis();
                if (map != null) {
                    try {
                        map.writeTo(AudioCacheSaver.this, filename);
                        action = "com.jalvaro.lagupapinka.AudioCacheSaver.broadcast.SAVED";
                    } catch (IOException e) {
                    }
                }
                Intent answer = new Intent(action);
                answer.addCategory("android.intent.category.DEFAULT");
                answer.putExtra("com.jalvaro.lagupapinka.extra.FILENAME", filename);
                answer.putExtra("com.jalvaro.lagupapinka.extra.TIMESTAMP", started);
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(answer);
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
