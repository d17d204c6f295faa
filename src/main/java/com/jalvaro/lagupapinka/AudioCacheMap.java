package com.jalvaro.lagupapinka;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The map of audio uris to their cache items. It is saved to, and loaded from, a cache file in the
 * app's private files.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String uri, String path, boolean success);
    }

    /**
     * A shared map with no delete callback.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteCallback deleteCallback;
    StatusListener statusListener;
    /**
     * Insertion order is kept, so writeTo saves items in the order their uris were first touched,
     * and readFrom restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Call this only while holding this map's lock, or on a map no other thread can see yet, as
     * readFrom does. Setters use it and create missing items; getters never do.
     */
    private CacheItem item(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String uri) {
        return this.items.containsKey(uri);
    }

    /**
     * An unknown uri gets a new empty item that is not added to the map. A known uri gets the
     * map's own item.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isItemSaved(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null && item.saved;
    }

    public synchronized String getCachedPath(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null && item.path != null ? item.path : "";
    }

    /**
     * Setting the status an item already has does nothing and tells no one. The listener is called
     * outside the lock, so it can call back into this map.
     */
    public void setItemStatus(String uri, CacheItem.Status status) {
        StatusListener listener;
        synchronized (this) {
            CacheItem item = item(uri);
            if (item.status == status) {
                return;
            }
            item.status = status;
            listener = this.statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setItemFlag(String uri, boolean isSaved) {
        item(uri).saved = isSaved;
    }

    public synchronized void setItemPath(String uri, String path) {
        item(uri).path = path;
    }

    public synchronized void updateProgress(String uri, int percent) {
        item(uri).progress = percent;
    }

    /**
     * The folder downloads go to: the app's own cache folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.jalvaro.lagupapinka/cache").getAbsolutePath();
    }

    /**
     * A path in the cache folder named after the url's last path segment; "song.mp3" becomes
     * "song-1.mp3" when a file of that name is already there.
     */
    public String createTargetPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // With dot > 0, a name that starts with its only dot, like ".mp3", is all base and gets no
        // extension, so the next free name is ".mp3-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // This counts up from 1 to the first unused name. The name is only checked, not created,
        // so it stays free until something writes it.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Puts copies of the other map's items into this one; an item of the other map replaces one
     * under the same uri here.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The items are copied under the other map's lock, then added under this map's lock. Both
        // locks are never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = new CacheItem();
                item.status = entry.getValue().status;
                item.saved = entry.getValue().saved;
                item.path = entry.getValue().path;
                item.progress = entry.getValue().progress;
                copy.put(entry.getKey(), item);
            }
        }
        synchronized (this) {
            // An entry under the same uri is replaced whole. Items only in this map stay, and
            // later changes to the other map do not reach these copies.
            this.items.putAll(copy);
        }
    }

    /**
     * Writes the map to the cache file of that name in the app's private files.
     */
    public synchronized void writeTo(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            // The format is a count, then for each item: uri, status name, saved flag, path (""
            // for null) and progress. Statuses are stored by name, so renaming an enum constant
            // makes older files unreadable.
            out.writeInt(this.items.size());
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.saved);
                out.writeUTF(item.path != null ? item.path : "");
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Reads a map that writeTo wrote to the cache file of that name.
     */
    public static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            // A count of zero or less gives an empty map. A file shorter than its count throws
            // EOFException, which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.saved = in.readBoolean();
                item.path = in.readUTF();
                item.progress = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + filename, e);
        }
        return map;
    }
}
