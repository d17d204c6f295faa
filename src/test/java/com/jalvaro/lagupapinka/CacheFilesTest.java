/*
 * Robolectric tests of loading, saving and merging cache files through the cache service's
 * actions. Each test writes its fixture files through AudioCacheMap.writeTo, sends or posts
 * LOAD_CACHE and SAVE_CACHE intents to a fresh Host, then checks the recorded broadcast actions,
 * the service's current file and the items the bound api reports. Ordering matters in one test: a
 * load posted while a save is pending must wait for SAVED.
 */
package com.jalvaro.lagupapinka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    private static final String URI = "http://127.0.0.1/music/song.mp3";
    private static final String OTHER_URI = "http://127.0.0.1/music/other.mp3";
    private final Host host = new Host().start();

    @After
    public void stop() throws Exception {
        this.host.stop();
    }

    private static Intent cacheAction(String action, String filename) {
        return new Intent(action).putExtra("com.jalvaro.lagupapinka.extra.FILENAME", filename);
    }

    /**
     * Writes a one-item file whose path is built from the filename, so "load.cache" gives
     * "/music/load.cache.mp3" and a test can tell which file an item came from.
     */
    private void writeCacheFile(String filename, String uri) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setItemFlag(uri, true);
        map.setItemPath(uri, "/music/" + filename + ".mp3");
        map.writeTo(this.host.app, filename);
    }

    @Test
    public void loadMakesTheFileCurrentOrReportsItMissing() throws Exception {
        writeCacheFile("load.cache", URI);
        this.host.send(cacheAction("com.jalvaro.lagupapinka.AudioCache.action.LOAD_CACHE", "load.cache"));
        assertEquals(Collections.singletonList("LOADED"), this.host.actions());
        assertEquals("load.cache", this.host.service.currentFile);
        assertTrue(this.host.api.isItemSaved(URI));
        assertEquals("/music/load.cache.mp3", this.host.api.getCachedPath(URI));

        this.host.broadcasts.clear();
        this.host.send(cacheAction("com.jalvaro.lagupapinka.AudioCache.action.LOAD_CACHE", "missing.cache"));
        // A missing file is expected as ERROR and must not replace the current file.
        assertEquals(Collections.singletonList("ERROR"), this.host.actions());
        assertEquals("load.cache", this.host.service.currentFile);
    }

    @Test
    public void saveWritesTheFileOnlyIfChangedWhenAskedAndOnDestroy() throws Exception {
        this.host.api.setItemFlag(URI, true);
        this.host.send(cacheAction("com.jalvaro.lagupapinka.AudioCache.action.SAVE_CACHE", "save.cache"));
        this.host.send(cacheAction("com.jalvaro.lagupapinka.AudioCache.action.LOAD_CACHE", "save.cache"));
        // Saving then loading the same file brings the saved flag back.
        assertEquals(Arrays.asList("SAVED", "LOADED"), this.host.actions());
        assertTrue(this.host.api.isItemSaved(URI));

        // The load counts as a change; after this save there is none.
        this.host.send(cacheAction("com.jalvaro.lagupapinka.AudioCache.action.SAVE_CACHE", ""));
        this.host.app.getFileStreamPath("save.cache").delete();
        this.host.broadcasts.clear();
        this.host.send(cacheAction("com.jalvaro.lagupapinka.AudioCache.action.SAVE_CACHE", "")
                .putExtra("com.jalvaro.lagupapinka.extra.ONLY_IF_CHANGED", true));
        assertEquals(Collections.emptyList(), this.host.actions());
        // With ONLY_IF_CHANGED and no change since the last save, nothing is broadcast and the
        // deleted file is not recreated.
        assertFalse(this.host.app.getFileStreamPath("save.cache").exists());

        this.host.api.setItemStatus(OTHER_URI, CacheItem.Status.READY);
        // Destroying the service must save the pending change; reading the file back shows the
        // earlier item and the new READY one.
        this.host.destroy(AudioCacheService.class);
        this.host.settle();
        AudioCacheMap saved = AudioCacheMap.readFrom(this.host.app, "save.cache");
        assertTrue(saved.isItemSaved(URI));
        assertEquals(CacheItem.Status.READY, saved.getItem(OTHER_URI).getStatus());
    }

    @Test
    public void loadAskedForDuringASaveStartsAfterIt() throws Exception {
        writeCacheFile("queued.cache", URI);
        this.host.post(cacheAction("com.jalvaro.lagupapinka.AudioCache.action.SAVE_CACHE", "first.cache"));
        this.host.post(cacheAction("com.jalvaro.lagupapinka.AudioCache.action.LOAD_CACHE", "queued.cache"));
        // While the save is pending only the saver has been started; the load has not reached the
        // loader yet.
        assertEquals(1, shadowOf(this.host.app).getAllStartedServices().size());
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(this.host.app).getAllStartedServices().get(0).getComponent().getClassName());
        this.host.settle();
        // After settling, the load follows the save and makes queued.cache current.
        assertEquals(Arrays.asList("SAVED", "LOADED"), this.host.actions());
        assertEquals("queued.cache", this.host.service.currentFile);
    }

    @Test
    public void mergeFoldsAnOldFileInAndDeletesIt() throws Exception {
        writeCacheFile("current.cache", URI);
        writeCacheFile("old.cache", OTHER_URI);
        this.host.send(cacheAction("com.jalvaro.lagupapinka.AudioCache.action.LOAD_CACHE", "current.cache"));
        // This load goes straight to AudioCacheLoader with MERGE_AND_DELETE, so its items are
        // folded into the current map rather than replacing it.
        this.host.send(cacheAction("com.jalvaro.lagupapinka.AudioCache.action.LOAD_CACHE", "old.cache")
                .setClass(this.host.app, AudioCacheLoader.class).putExtra("com.jalvaro.lagupapinka.extra.MERGE_AND_DELETE", true));
        assertEquals(Arrays.asList("LOADED", "LOADED"), this.host.actions());
        assertEquals("old.cache", this.host.broadcasts.get(1).getStringExtra("com.jalvaro.lagupapinka.extra.FILENAME"));
        assertTrue(this.host.api.isItemSaved(URI));
        assertTrue(this.host.api.isItemSaved(OTHER_URI));
        // current.cache stays current, and old.cache is deleted once merged.
        assertEquals("current.cache", this.host.service.currentFile);
        assertFalse(this.host.app.getFileStreamPath("old.cache").exists());

        assertFalse(AudioCacheService.isNotFound(this.host.app, "gone.cache"));
        this.host.send(cacheAction("com.jalvaro.lagupapinka.AudioCache.action.LOAD_CACHE", "gone.cache")
                .setClass(this.host.app, AudioCacheLoader.class).putExtra("com.jalvaro.lagupapinka.extra.MERGE_AND_DELETE", true));
        // A merge load of a missing file marks it as not found.
        assertTrue(AudioCacheService.isNotFound(this.host.app, "gone.cache"));
        // No answer for gone.cache joins the two LOADED broadcasts.
        assertEquals(2, this.host.broadcasts.size());
    }
}
