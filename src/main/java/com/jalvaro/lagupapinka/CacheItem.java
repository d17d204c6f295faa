package com.jalvaro.lagupapinka;

/**
 * One cached uri: its status, whether it is saved (downloaded and kept), its file's path and its
 * progress in percent.
 */
public class CacheItem {
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR
    }

    /**
     * These defaults are what an unknown uri reports: NONE, not saved, an empty path and 0
     * progress.
     */
    Status status = Status.NONE;
    boolean saved;
    String path = "";
    int progress;

    /**
     * The item that stands for a uri that is not in the map.
     */
    public static CacheItem empty() {
        // A new item on every call, so a change to one never shows in another.
        return new CacheItem();
    }

    public Status getStatus() {
        return this.status;
    }

    public boolean isSaved() {
        return this.saved;
    }

    public String getPath() {
        return this.path;
    }

    public int getProgress() {
        return this.progress;
    }

    @Override
    public String toString() {
        // Example: "DOWNLOADED saved /music/song.mp3 75%". The tests compare items through this
        // string.
        return this.status + (this.saved ? " saved " : " ") + this.path + " " + this.progress + "%";
    }
}
