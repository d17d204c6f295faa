/*
 * Calls a client bound to the cache service makes to read and change per-uri items (status, saved
 * flag, progress), to delete an item's cached file and to start or queue downloads.
 */
package com.jalvaro.lagupapinka;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService calls.
 */
public interface AudioCacheApi {
    void setItemStatus(String mediaUri, CacheItem.Status status);

    boolean isItemSaved(String uri);

    String getCachedPath(String uri);

    boolean hasItem(String uri);

    CacheItem getItem(String uri);

    boolean deleteCache(String uri);

    boolean queueDownload(String url);

    boolean download(String url, boolean overwrite, boolean playIfCompleted, PendingIntent playIntent);

    void updateProgress(String uri, int percent);

    void setItemFlag(String uri, boolean isSaved);
}
