package com.jalvaro.lagupapinka;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records a finished download in a cache file that is no longer current: KEY becomes saved and
 * DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file's, else
 * a new one), and the file is written. It answers SAVED, or ERROR, with the extras it was given,
 * and works in the foreground.
 */
public class AudioCacheUpdater extends Service {
    /**
     * This ID differs from the saver's 1, so both can be in the foreground at once.
     */
    private static final int NOTIFICATION_ID = 2;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                String filename = intent.getStringExtra("com.jalvaro.lagupapinka.extra.AUDIO_CACHE_FILENAME");
                String key = intent.getStringExtra("com.jalvaro.lagupapinka.extra.KEY");
                String action = "com.jalvaro.lagupapinka.AudioCacheUpdater.broadcast.ERROR";
                try {
                    // A registered map is changed in place, so a later save of it keeps this
                    // download. Only when none is registered is the file read, or a new map begun
                    // if there is no file.
                    AudioCacheMap map = AudioCacheService.getMap(filename);
                    if (map == null) {
                        // If an existing file cannot be read, the result is ERROR and nothing is
                        // written, so the file is not replaced by a one-item map.
                        map = getFileStreamPath(filename).exists() ? AudioCacheMap.readFrom(AudioCacheUpdater.this, filename) : new AudioCacheMap(null);
                    }
                    // A map read from the file or created here has no status listener, so the
                    // status change below tells no one.
                    map.setItemFlag(key, true);
                    map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                    map.setItemPath(key, intent.getStringExtra("com.jalvaro.lagupapinka.extra.PATH"));
                    map.writeTo(AudioCacheUpdater.this, filename);
                    action = "com.jalvaro.lagupapinka.AudioCacheUpdater.broadcast.SAVED";
                } catch (IOException e) {
                }
                Intent answer = new Intent(action);
                answer.addCategory("android.intent.category.DEFAULT");
                // All request extras are copied, so the receiver gets back the KEY, PATH and
                // AUDIO_CACHE_FILENAME it sent.
                answer.putExtras(intent);
                LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(answer);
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
