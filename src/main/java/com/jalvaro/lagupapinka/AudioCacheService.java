/*
 * Keeps one active AudioCacheMap for the cache file named by currentFile and drives other services
 * through intents: AudioCacheLoader and AudioCacheSaver, which are given a cache file name;
 * FileDownloader, for media URIs; and AudioCacheUpdater, for downloads that belong to another
 * cache file. Four inner receivers listen for those services' local broadcasts, update the shared
 * fields, and re-announce each outcome as an AudioCache broadcast. Maps pass between components
 * through the static cacheMaps registry, keyed by file name. A load waits while a save runs.
 * Downloads keep the service in the foreground until activeDownloads returns to 0, and at that
 * point the map is saved if there has been activity since the last save.
 */
package com.jalvaro.lagupapinka;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi methods below delegate to cacheMap and fall back to false, an empty string or
 * CacheItem.empty() once onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Handles AudioCacheLoader results. A result for a plain load counts only when its filename
     * equals loadingFile, so a late result for an earlier request is dropped. Handling that result
     * clears loadingFile, which lets the same file be requested again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.jalvaro.lagupapinka.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.jalvaro.lagupapinka.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // With MERGE_AND_DELETE the loaded file is folded into the current map and
                    // then removed, and it is announced only if mergeMaps accepted it. Without the
                    // flag, a LOADED broadcast counts only for the file that is being loaded.
                    if (intent.getBooleanExtra("com.jalvaro.lagupapinka.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeMaps(filename)) {
                            // Moving lastActivityTime forward makes hasUnsavedChanges true, so the
                            // merged map is written back by the next saveIfChanged.
                            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.loadingFile)) {
                        // switchToFile takes the loaded map from the static registry, calls
                        // mergeFrom on it with the map used until now, and makes it cacheMap. If
                        // no map is registered under this name, it creates an empty one and calls
                        // loadCache. That call starts nothing, because loadingFile still names
                        // this file and is cleared only at the end of this branch.
                        AudioCacheService.this.switchToFile(filename, true);
                        // If a save is running, the loadCache call inside switchToFile stores this
                        // same file in queuedLoadFile. Clearing it stops the saver receiver from
                        // loading the file a second time.
                        if (filename.equals(AudioCacheService.this.queuedLoadFile)) {
                            AudioCacheService.this.queuedLoadFile = "";
                        }
                        AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.jalvaro.lagupapinka.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.jalvaro.lagupapinka.extra.FILENAME");
                // Only a cancellation of the load in progress is reported. A cancellation for any
                // other name changes nothing.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.jalvaro.lagupapinka.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.jalvaro.lagupapinka.extra.FILENAME");
                // For a merge load, a missing file is recorded as a notfound_ flag in preferences,
                // which isNotFound reads, and no error is broadcast. For a plain load, an error is
                // broadcast only when the file is the one loading.
                if (intent.getBooleanExtra("com.jalvaro.lagupapinka.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.jalvaro.lagupapinka.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.jalvaro.lagupapinka.extra.FILENAME");
                // An ERROR for a merge load is ignored completely. Only the plain load in progress
                // produces an error broadcast.
                if (!intent.getBooleanExtra("com.jalvaro.lagupapinka.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the end of a save. SAVED, CANCELLED and ERROR each count only for savingFile, and
     * each then starts any load that loadCache deferred while the save ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalvaro.lagupapinka.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.jalvaro.lagupapinka.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // The saver stamps the time it began writing, so changes made while it wrote
                    // still count as unsaved.
                    AudioCacheService.this.lastSaveTime = intent.getLongExtra("com.jalvaro.lagupapinka.extra.TIMESTAMP", System.currentTimeMillis());
                    AudioCacheService.this.broadcastSaved(filename);
                    // savingFile must be empty before loadCache is called, otherwise loadCache
                    // would just put the request back into queuedLoadFile.
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedLoadFile != null && AudioCacheService.this.queuedLoadFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFile);
                        AudioCacheService.this.queuedLoadFile = "";
                    }
                }
            } else if ("com.jalvaro.lagupapinka.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.jalvaro.lagupapinka.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedLoadFile != null && AudioCacheService.this.queuedLoadFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFile);
                        AudioCacheService.this.queuedLoadFile = "";
                    }
                }
            } else if ("com.jalvaro.lagupapinka.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.jalvaro.lagupapinka.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedLoadFile != null && AudioCacheService.this.queuedLoadFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFile);
                        AudioCacheService.this.queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, keyed by media URI. A key in pendingDownloads is removed
     * and lowers activeDownloads. A SAVED key that is not pending is still announced as
     * DOWNLOADED, but the counter is not touched.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key;
            String action = intent.getAction();
            if ("com.jalvaro.lagupapinka.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.jalvaro.lagupapinka.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.jalvaro.lagupapinka.extra.PATH");
                // The autoplay PendingIntent is fired before the DOWNLOADED broadcast. A cancelled
                // PendingIntent is skipped without any report.
                if (intent.getBooleanExtra("com.jalvaro.lagupapinka.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvaro.lagupapinka.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // The pending key is removed before the broadcast, and decrementActive runs last,
                // because it may save the map and leave the foreground.
                if (AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePending(key);
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    AudioCacheService.this.decrementActive();
                    return;
                }
                AudioCacheService.this.broadcastDownloaded(key, path);
            } else if ("com.jalvaro.lagupapinka.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.jalvaro.lagupapinka.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePending(key);
                    AudioCacheService.this.decrementActive();
                }
            } else if ("com.jalvaro.lagupapinka.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.jalvaro.lagupapinka.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePending(key);
                    AudioCacheService.this.decrementActive();
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. download() stamps each request with the currentFile of
     * that moment in AUDIO_CACHE_FILENAME. An event for the current file is always handled. An
     * event for another file is handled here only when cacheMap also holds its URI, and a
     * DOWNLOADED event for another file is also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stays true unless the DOWNLOADED branch finds that the finished download was never
            // counted by this service.
            boolean counted = true;
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.jalvaro.lagupapinka.extra.AUDIO_CACHE_FILENAME");
            // A null filename never matches, so the event is treated as belonging to another file.
            boolean isCurrentFile = filename != null && filename.equals(AudioCacheService.this.currentFile);
            if ("com.jalvaro.lagupapinka.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String mediaUri = intent.getStringExtra("com.jalvaro.lagupapinka.extra.FROM_URI");
                if (mediaUri != null) {
                    if (mediaUri.length() > 0) {
                        if (!isCurrentFile) {
                            if (!AudioCacheService.this.cacheMap.hasItem(mediaUri)) {
                                return;
                            }
                        }
                        String path = intent.getStringExtra("com.jalvaro.lagupapinka.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setItemStatus(mediaUri, CacheItem.Status.DOWNLOADING);
                        // Adding the URI to pendingDownloads also makes a later download() call
                        // for the same URI return true at once, without starting a second
                        // download.
                        AudioCacheService.this.addPending(mediaUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.jalvaro.lagupapinka.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory("android.intent.category.DEFAULT");
                        downloadingIntent.putExtra("com.jalvaro.lagupapinka.extra.FROM_URI", mediaUri);
                        downloadingIntent.putExtra("com.jalvaro.lagupapinka.extra.TO_PATH", path);
                        // Re-announced under this service's own action, with the same FROM_URI and
                        // TO_PATH extras.
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.jalvaro.lagupapinka.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String mediaUri = intent.getStringExtra("com.jalvaro.lagupapinka.extra.FROM_URI");
                if (mediaUri == null || mediaUri.length() <= 0) {
                    return;
                }
                // Marks the item as saved and downloaded in the active map before announcing it.
                if (isCurrentFile || AudioCacheService.this.cacheMap.hasItem(mediaUri)) {
                    String path = intent.getStringExtra("com.jalvaro.lagupapinka.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setItemFlag(mediaUri, true);
                    AudioCacheService.this.cacheMap.setItemStatus(mediaUri, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.jalvaro.lagupapinka.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvaro.lagupapinka.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // counted is cleared only for a download of another cache file that this
                    // service never marked pending. Only downloads it counted in activeDownloads
                    // are decremented, so the counter does not fall for broadcasts it never started.
                    if (!isCurrentFile && !AudioCacheService.this.isPending(mediaUri)) {
                        counted = false;
                    }
                    // The URI is removed before DOWNLOADED is broadcast. decrementActive runs last
                    // because, when the count reaches 0, it saves the map and leaves the
                    // foreground.
                    AudioCacheService.this.removePending(mediaUri);
                    AudioCacheService.this.broadcastDownloaded(mediaUri, path);
                    if (counted) {
                        AudioCacheService.this.decrementActive();
                    }
                }
                // This also runs when the block above has already handled the URI because cacheMap
                // holds it. In that case the download is recorded in the active map and also
                // handed to the updater for its own file.
                if (!isCurrentFile) {
                    // The download belongs to another cache file: let the updater record it there.
                    String path = intent.getStringExtra("com.jalvaro.lagupapinka.extra.TO_PATH");
                    // The updater is started only when the file name, the URI and the path are all
                    // non-empty.
                    if (filename != null && filename.length() > 0) {
                        if (mediaUri != null && mediaUri.length() > 0) {
                            if (path != null && path.length() > 0) {
                                Intent updateIntent = new Intent("com.jalvaro.lagupapinka.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    // Copying every extra of the downloader broadcast carries
                                    // AUTOPLAY and AUTOPLAY_INTENT along. The puts that follow set
                                    // AUDIO_CACHE_FILENAME, KEY and PATH;
                                    // AudioCacheUpdaterReceiver reads KEY and PATH back from the
                                    // updater's broadcasts.
                                    updateIntent.putExtras(intent.getExtras());
                                }
                                updateIntent.putExtra("com.jalvaro.lagupapinka.extra.AUDIO_CACHE_FILENAME", filename);
                                updateIntent.putExtra("com.jalvaro.lagupapinka.extra.KEY", mediaUri);
                                updateIntent.putExtra("com.jalvaro.lagupapinka.extra.PATH", path);
                                ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                            }
                        }
                    }
                }
            } else if ("com.jalvaro.lagupapinka.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String mediaUri = intent.getStringExtra("com.jalvaro.lagupapinka.extra.FROM_URI");
                if (mediaUri != null && mediaUri.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cacheMap.hasItem(mediaUri)) {
                        // When an extra is missing, both counts default to 0. They are cast to int
                        // for setProgress.
                        long mediaProgress = intent.getLongExtra("com.jalvaro.lagupapinka.extra.PROGRESS_BYTES", 0L);
                        long mediaLength = intent.getLongExtra("com.jalvaro.lagupapinka.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.jalvaro.lagupapinka.extra.TO_PATH");
                        if (path != null) {
                            // Reduces the path to its last segment, looking for '/' first and then
                            // '\'. For example, "/cache/a/song.mp3" becomes "song.mp3", and
                            // "C:\x\b.mp3" becomes "b.mp3". A path with neither separator is shown
                            // whole.
                            int separator = path.lastIndexOf('/');
                            if (separator < 0) {
                                separator = path.lastIndexOf('\\');
                            }
                            if (separator >= 0) {
                                path = path.substring(separator + 1);
                            }
                        } else {
                            path = "";
                        }
                        // The builder is shared, and the notification uses the same id as
                        // startForeground in download(). Each progress update therefore rewrites
                        // the foreground notification instead of adding a new one.
                        Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(path).setProgress((int) mediaLength, (int) mediaProgress, false).build();
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.jalvaro.lagupapinka.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String mediaUri = intent.getStringExtra("com.jalvaro.lagupapinka.extra.FROM_URI");
                if (mediaUri != null && mediaUri.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cacheMap.hasItem(mediaUri)) {
                        // The count is lowered for every cancellation of the current file, but
                        // only for a pending URI of another file.
                        AudioCacheService.this.cacheMap.setItemStatus(mediaUri, CacheItem.Status.CANCELLED);
                        if (isCurrentFile || AudioCacheService.this.isPending(mediaUri)) {
                            AudioCacheService.this.removePending(mediaUri);
                            AudioCacheService.this.decrementActive();
                        }
                    }
                }
            } else if ("com.jalvaro.lagupapinka.FileDownloader.broadcast.ERROR".equals(action)) {
                String mediaUri = intent.getStringExtra("com.jalvaro.lagupapinka.extra.FROM_URI");
                if (mediaUri != null && mediaUri.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cacheMap.hasItem(mediaUri)) {
                        AudioCacheService.this.cacheMap.setItemStatus(mediaUri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.jalvaro.lagupapinka.extra.ERROR_MESSAGE");
                        // With no message, the generic broadcastError is sent. With a message, the
                        // text goes into the FILE extra, unlike broadcastErrorMessage, which puts
                        // it in ERROR_MESSAGE.
                        if (message == null || message.length() <= 0) {
                            AudioCacheService.this.broadcastError();
                        } else {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.jalvaro.lagupapinka.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("com.jalvaro.lagupapinka.extra.FILE", message);
                            AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        // Same counting rule as for a cancellation: always for the current file,
                        // and only for a pending URI otherwise.
                        if (isCurrentFile || AudioCacheService.this.isPending(mediaUri)) {
                            AudioCacheService.this.removePending(mediaUri);
                            AudioCacheService.this.decrementActive();
                        }
                    }
                }
            }
        }
    }

    /**
     * A static registry of maps keyed by cache file name, shared across service instances and
     * static callers. It is created lazily as a ConcurrentHashMap on the first registerMap call,
     * so getMap must handle a null registry.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the file whose map is in cacheMap. It is empty until switchToFile sets it. It is the
     * default for SAVE_CACHE and LOAD_CACHE and is stamped on every download request.
     */
    String currentFile = "";
    /**
     * Non-empty while a save runs. It blocks a second save of the same file and makes loadCache
     * defer.
     */
    private String savingFile;
    /**
     * Non-empty while a load runs. Loader results for any other name are ignored.
     */
    private String loadingFile;
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder. The same builder is reused for the foreground
     * notification and for progress updates.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * URIs with a download in flight. It is null rather than empty when no URI is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Each download() call raises this count and each decrementActive lowers it, never below 0.
     * The service stays in the foreground while it is above 0.
     */
    private int activeDownloads;
    /**
     * Compared with lastSaveTime by hasUnsavedChanges. It is raised by status changes and by loads
     * and merges.
     */
    private long lastActivityTime;
    /**
     * Set from the saver's TIMESTAMP extra when a save succeeds.
     */
    private long lastSaveTime;
    /**
     * Holds a single deferred load request, so a newer request replaces an older one.
     */
    private String queuedLoadFile;
    private AudioCacheMap.DeleteCallback deleteCallback;
    AudioCacheMap cacheMap;
    private StatusListener listener;
    /**
     * Attached to each map that becomes cacheMap. It routes item status changes to
     * notifyStatusChanged.
     */
    private StatusListener statusListener;

    /**
     * The first map is built here with deleteCallback. Its statusListener is attached only in
     * onCreate. getString in deleteCallback runs only when a delete result arrives.
     */
    public AudioCacheService() {
        this.lastSaveTime = 0;
        this.queuedLoadFile = "";
        this.pendingDownloads = null;
        this.activeDownloads = 0;
        this.deleteCallback = new AudioCacheMap.DeleteCallback() {
            @Override
            public void onDeleteResult(String uri, String path, boolean success) {
                if (success) {
                    AudioCacheService.this.broadcastDeleted(uri, path);
                } else {
                    AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        this.cacheMap = new AudioCacheMap(this.deleteCallback);
        this.listener = null;
        this.statusListener = new StatusListener() {
            @Override
            public void onStatusChanged(String itemKey, CacheItem.Status status) {
                AudioCacheService.this.notifyStatusChanged(itemKey, status);
            }
        };
    }

    /**
     * An empty or null key is ignored. A null map removes the entry, so the same call both
     * registers and unregisters.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns false for an empty name. It reads the flag that markNotFound writes under
     * "notfound_" plus the file name.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    final void broadcastDeleted(String mediaUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.jalvaro.lagupapinka.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalvaro.lagupapinka.extra.FROM_URI", mediaUri);
        intent.putExtra("com.jalvaro.lagupapinka.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The activity time is updated before anything is broadcast, so a save triggered by a receiver
     * of the broadcast already sees the change as unsaved.
     */
    private void notifyStatusChanged(String uri, CacheItem.Status status) {
        this.lastActivityTime = System.currentTimeMillis();
        broadcastStatusChange(uri, status);
        if (this.listener != null) {
            this.listener.onStatusChanged(uri, status);
        }
    }

    private void broadcastStatusChange(String itemKey, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.jalvaro.lagupapinka.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status is sent as its enum constant name.
        intent.putExtra("com.jalvaro.lagupapinka.extra.STATUS", status.name());
        intent.putExtra("com.jalvaro.lagupapinka.extra.FILE", itemKey);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error: FILE is empty and there is no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.jalvaro.lagupapinka.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalvaro.lagupapinka.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.jalvaro.lagupapinka.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalvaro.lagupapinka.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.jalvaro.lagupapinka.extra.FILE", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A new binder is created for each bind. Returning true from onUnbind makes the system call
     * onRebind on later binds instead of onBind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the channel, the active map and four local receivers. Each receiver is registered
     * only when its field is null, and savingFile and loadingFile are reset together with their
     * receivers, so no save or load is counted as running at start.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel exists only on API 26 and later. IMPORTANCE_LOW keeps progress updates
        // silent, and VISIBILITY_SECRET hides the notification on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the id passed to the builder in
            // getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared AudioCacheMap.EMPTY map with a new one before the
        // listener is attached, so the status callback is never set on EMPTY.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteCallback);
        }
        this.cacheMap.statusListener = this.statusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvaro.lagupapinka.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.jalvaro.lagupapinka.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.jalvaro.lagupapinka.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.jalvaro.lagupapinka.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.jalvaro.lagupapinka.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvaro.lagupapinka.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.jalvaro.lagupapinka.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.jalvaro.lagupapinka.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
            this.savingFile = "";
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvaro.lagupapinka.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.jalvaro.lagupapinka.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.jalvaro.lagupapinka.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.jalvaro.lagupapinka.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
            this.loadingFile = "";
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvaro.lagupapinka.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.jalvaro.lagupapinka.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.jalvaro.lagupapinka.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.jalvaro.lagupapinka.AudioCache.action.START")) {
            // START_NOT_STICKY: the system does not recreate the service with a null intent after
            // killing it; every path here returns it.
            return START_NOT_STICKY;
        }
        if (action.equals("com.jalvaro.lagupapinka.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.jalvaro.lagupapinka.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. For example, SAVE_CACHE with
            // no name while currentFile is "a" saves "a". If both are empty, startSaver does
            // nothing.
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.jalvaro.lagupapinka.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save is skipped unless lastActivityTime is later than
            // lastSaveTime.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.jalvaro.lagupapinka.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.jalvaro.lagupapinka.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            loadCache(filename);
        } else if (action.equals("com.jalvaro.lagupapinka.AudioCache.action.SET_ITEM")) {
            // SET_ITEM is accepted but has no effect here.
        } else if (action.equals("com.jalvaro.lagupapinka.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.jalvaro.lagupapinka.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.jalvaro.lagupapinka.extra.OVERWRITE", false);
            boolean playIfCompleted = intent.getBooleanExtra("com.jalvaro.lagupapinka.extra.AUTOPLAY", false);
            // The AUTOPLAY_INTENT extra may be absent, in which case download receives null.
            download(uri, overwrite, playIfCompleted, intent.getParcelableExtra("com.jalvaro.lagupapinka.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.jalvaro.lagupapinka.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.jalvaro.lagupapinka.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no result from the save started below reaches this
     * instance. saveIfChanged must run before cacheMap is nulled, since startSaver registers that
     * map under currentFile and skips a null map. The callbacks are then detached, because a
     * registered map can outlive the service.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteCallback = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * Saves under currentFile. When currentFile is empty, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(this.currentFile, this.cacheMap);
        }
    }

    final void saveCache(String filename) {
        startSaver(filename, this.cacheMap);
    }

    /**
     * Skipped when the name is empty, the map is null, or the same file is already saving. The map
     * is registered under the file name and savingFile is set before the saver starts. A save of a
     * different file simply replaces savingFile.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            saverIntent.putExtra("com.jalvaro.lagupapinka.extra.FILENAME", filename);
            this.savingFile = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Changes are tracked only by timestamps. Any status change or load after the last successful
     * save began counts as unsaved, for example activity at 2000 ms against a save at 1500 ms. Both
     * start at 0, so a new service reports no changes.
     */
    private boolean hasUnsavedChanges() {
        return this.lastActivityTime > this.lastSaveTime;
    }

    /**
     * A repeat request for the file already loading is ignored. A request made while a save runs
     * waits in queuedLoadFile until the save ends. Starting a load also clears a matching queued
     * request, so it does not run twice.
     */
    final void loadCache(String filename) {
        if (this.savingFile != null && this.savingFile.length() > 0) {
            // Only the latest request is kept. Loading "a" and then "b" during one save starts
            // only "b" when the save ends.
            this.queuedLoadFile = filename;
            return;
        }
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.jalvaro.lagupapinka.extra.FILENAME", filename);
            this.loadingFile = filename;
            // Started with startService, not as a foreground service.
            startService(loaderIntent);
            if (filename.equals(this.queuedLoadFile)) {
                this.queuedLoadFile = "";
            }
        }
    }

    /**
     * Makes the map registered under filename active. If none is registered, a fresh map is
     * registered under that name and a load is requested, and the previous map is dropped without
     * any merge. If a map is found, mergeFrom is called on it with the previous map only when
     * mergeCurrentContents is true, a previous map exists and it is not the same object.
     * currentFile is updated last, after loadCache has run.
     */
    final void switchToFile(String filename, boolean mergeCurrentContents) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            this.cacheMap = new AudioCacheMap(this.deleteCallback);
            this.cacheMap.statusListener = this.statusListener;
            registerMap(filename, this.cacheMap);
            loadCache(filename);
        } else {
            map.deleteCallback = this.deleteCallback;
            map.statusListener = this.statusListener;
            if (!(!mergeCurrentContents || this.cacheMap == null || map == this.cacheMap)) {
                map.mergeFrom(this.cacheMap);
            }
            this.cacheMap = map;
        }
        this.currentFile = filename;
    }

    /**
     * Built once and then mutated by callers through setContentText and setProgress.
     * setOnlyAlertOnce stops repeated progress notifications from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    public final void setItemStatus(String mediaUri, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemStatus(mediaUri, status);
        }
    }

    public final boolean isItemSaved(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isItemSaved(uri);
        }
        return false;
    }

    public final String getCachedPath(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getCachedPath(uri);
        }
        return "";
    }

    public final boolean hasItem(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasItem(uri);
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Returns false unless there is a map, the URI is non-empty, the check is online and the item
     * is flagged saved. A true result does not mean the file is gone. An existing file is deleted
     * through FileDeleteTask and reported as DELETED or ERROR. A missing file only resets the
     * entry, with no broadcast. An empty path changes nothing.
     */
    public final boolean deleteCache(final String uri) {
        if (this.cacheMap == null || uri == null || uri.length() <= 0 || !ConnectivityChecker.isOnline() || !this.cacheMap.isItemSaved(uri)) {
            return false;
        }
        final String path = this.cacheMap.getCachedPath(uri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                FileDeleteTask.FileDeleteCallback fileDeleteCallback = new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            // On success the saved flag is cleared and the item goes back to
                            // READY, which reverses what a finished download sets.
                            AudioCacheService.this.cacheMap.setItemFlag(uri, false);
                            AudioCacheService.this.cacheMap.setItemStatus(uri, CacheItem.Status.READY);
                            AudioCacheService.this.broadcastDeleted(uri, path);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                };
                new FileDeleteTask(fileDeleteCallback).execute(path);
            } else {
                this.cacheMap.setItemFlag(uri, false);
                this.cacheMap.setItemStatus(uri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * A plain download: no overwrite and no autoplay intent.
     */
    public final boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    public final boolean download(String url, boolean overwrite, boolean playIfCompleted, PendingIntent playIntent) {
        // A URI that is already downloading counts as success and leaves activeDownloads
        // unchanged.
        if (isPending(url)) {
            return true;
        }
        Notification n = getNotificationBuilder().setContentText("").build();
        // The count goes up and the service enters the foreground before any checks.
        // decrementActive is what brings it back out of the foreground when the count reaches 0,
        // so every return below that starts no download calls it.
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, n);
        if (this.cacheMap != null && url != null && url.length() > 0) {
            // The cache shortcut needs both the saved flag and an existing file. A saved entry
            // whose file is missing is downloaded again.
            if (!overwrite && this.cacheMap.isItemSaved(url)) {
                String path = this.cacheMap.getCachedPath(url);
                if (new File(path).exists()) {
                    setItemStatus(url, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.jalvaro.lagupapinka.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.jalvaro.lagupapinka.extra.FROM_URI", url);
                    intent.putExtra("com.jalvaro.lagupapinka.extra.TO_PATH", path);
                    this.localBroadcastManager.sendBroadcast(intent);
                    decrementActive();
                    return true;
                }
            }
            // When the check is offline, or when the map or URL is missing, control reaches the
            // decrementActive call at the end and the method returns false.
            if (ConnectivityChecker.isOnline()) {
                setItemStatus(url, CacheItem.Status.QUEUED);
                final File directory = new File(this.cacheMap.getDirectory());
                directory.mkdirs();
                // The target path is stored on the item first, and TO_PATH is then read back from
                // the map through getCachedPath.
                String targetPath = this.cacheMap.createTargetPath(url);
                this.cacheMap.setItemPath(url, targetPath);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.jalvaro.lagupapinka.extra.FROM_URI", url);
                downloaderIntent.putExtra("com.jalvaro.lagupapinka.extra.TO_PATH", this.cacheMap.getCachedPath(url));
                downloaderIntent.putExtra("com.jalvaro.lagupapinka.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.jalvaro.lagupapinka.extra.AUTOPLAY", playIfCompleted);
                // FileDownloaderReceiver compares this name with currentFile to decide whether the
                // result belongs to the active map.
                downloaderIntent.putExtra("com.jalvaro.lagupapinka.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                downloaderIntent.putExtra("com.jalvaro.lagupapinka.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    downloaderIntent.putExtra("com.jalvaro.lagupapinka.extra.AUTOPLAY_INTENT", playIntent);
                }
                // OVERWRITE is always sent as false. The overwrite argument only decides whether
                // the in-cache shortcut above is taken.
                downloaderIntent.putExtra("com.jalvaro.lagupapinka.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.jalvaro.lagupapinka.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloaderIntent);
                // The URI is marked pending only after the downloader has been started, and it
                // stays pending until a DOWNLOADED, CANCELLED or ERROR broadcast removes it.
                addPending(url);
                return true;
            }
        }
        decrementActive();
        return false;
    }

    public final void updateProgress(String uri, int percent) {
        if (this.cacheMap != null) {
            this.cacheMap.updateProgress(uri, percent);
        }
    }

    /**
     * A null set, a null URL or an unknown URL all give false.
     */
    final boolean isPending(String url) {
        return this.pendingDownloads != null && url != null && this.pendingDownloads.contains(url);
    }

    /**
     * The set is created on first use. Adding a URI that is already present changes nothing.
     */
    private void addPending(String url) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(url);
    }

    /**
     * The set goes back to null once it is empty, matching the null check in isPending and
     * addPending.
     */
    private void removePending(String url) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(url);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * The count is clamped at 0 so an extra decrement cannot go negative. For example, with two
     * downloads active the first completion leaves 1 and the service stays in the foreground. The
     * second gives 0, saves when there are changes, and stopForeground(true) removes the
     * notification.
     */
    private void decrementActive() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Sets the flag that isNotFound reads. apply() writes it asynchronously, and an empty or null
     * name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.jalvaro.lagupapinka.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalvaro.lagupapinka.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.jalvaro.lagupapinka.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalvaro.lagupapinka.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.jalvaro.lagupapinka.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalvaro.lagupapinka.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the same FROM_URI and TO_PATH extras as the DOWNLOADING broadcast.
     */
    final void broadcastDownloaded(String mediaUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.jalvaro.lagupapinka.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalvaro.lagupapinka.extra.FROM_URI", mediaUri);
        intent.putExtra("com.jalvaro.lagupapinka.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String uri, boolean isSaved) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemFlag(uri, isSaved);
        }
    }

    /**
     * Returns null for an empty key, for a registry not yet created, or for a name with no map.
     */
    public static AudioCacheMap getMap(String key) {
        if (key == null || key.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(key);
    }

    /**
     * Folds the map registered under filename into the active map and discards the source. It runs
     * only when filename differs from currentFile and has a registered map. The found map receives
     * the callbacks, mergeFrom is called on it with the current map, and it becomes cacheMap under
     * currentFile. The file of that name in the app's private files directory is then deleted, the
     * name is flagged as not found, and the entry is removed from the registry. A false result
     * means nothing changed, and the loader receiver then broadcasts nothing.
     */
    private boolean mergeMaps(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.currentFile)) {
            AudioCacheMap map = getMap(filename);
            if (map != null) {
                map.deleteCallback = this.deleteCallback;
                map.statusListener = this.statusListener;
                if (!(map == this.cacheMap || this.cacheMap == null)) {
                    map.mergeFrom(this.cacheMap);
                }
                this.cacheMap = map;
                // Re-registering under currentFile makes that name point to the merged map. A
                // later getMap(currentFile) or save finds the merged map, not the old one.
                registerMap(this.currentFile, this.cacheMap);
                File f = getFileStreamPath(filename);
                String path = f.getAbsolutePath();
                if (f.exists()) {
                    FileDeleteTask.FileDeleteCallback fileDeleteCallback = new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // The outcome of removing the merged cache file is ignored.
                        }
                    };
                    new FileDeleteTask(fileDeleteCallback).execute(path);
                }
                // The flag is written even when no file existed to delete.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }
}
