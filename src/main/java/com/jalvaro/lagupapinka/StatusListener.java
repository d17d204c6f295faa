/*
 * Receives an item's key and new status from AudioCacheMap.setItemStatus, only when the status
 * really changes.
 */
package com.jalvaro.lagupapinka;

public interface StatusListener {
    void onStatusChanged(String itemKey, CacheItem.Status status);
}
