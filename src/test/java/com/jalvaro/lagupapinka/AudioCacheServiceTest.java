/*
 * Robolectric tests of the cache service's bound api and of AudioCacheMap, each driving a fresh
 * Host and checking the local broadcasts it recorded alongside the resulting item state. They
 * cover status, flag, path and progress updates, deleting a cached file with both outcomes, unique
 * target paths, merging and a write-then-read round trip.
 */
package com.jalvaro.lagupapinka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URI = "http://127.0.0.1/music/song.mp3";
    private final Host host = new Host().start();

    @After
    public void stop() throws Exception {
        this.host.stop();
    }

    @Test
    public void boundClientSetsAndReadsItems() throws Exception {
        this.host.send(new Intent("com.jalvaro.lagupapinka.AudioCache.action.START"));
        this.host.api.setItemStatus(URI, CacheItem.Status.QUEUED);
        // Setting the same status twice must yield a single STATUS_CHANGE broadcast, since the map
        // ignores a status it already holds.
        this.host.api.setItemStatus(URI, CacheItem.Status.QUEUED);
        this.host.api.setItemFlag(URI, true);
        // The api has no path setter, so the path goes straight into the service's map.
        this.host.service.cacheMap.setItemPath(URI, "/music/song.mp3");
        this.host.api.updateProgress(URI, 40);
        this.host.settle();

        assertEquals(Collections.singletonList("STATUS_CHANGE"), this.host.actions());
        assertEquals(URI, this.host.broadcasts.get(0).getStringExtra("com.jalvaro.lagupapinka.extra.FILE"));
        assertEquals("QUEUED", this.host.broadcasts.get(0).getStringExtra("com.jalvaro.lagupapinka.extra.STATUS"));
        assertTrue(this.host.api.hasItem(URI));
        assertTrue(this.host.api.isItemSaved(URI));
        assertEquals("/music/song.mp3", this.host.api.getCachedPath(URI));
        assertEquals(40, this.host.api.getItem(URI).getProgress());
        // A uri never touched is absent, and reads of it give the empty item's NONE status and an
        // empty path instead of null.
        assertFalse(this.host.api.hasItem("http://127.0.0.1/other.mp3"));
        assertEquals(CacheItem.Status.NONE, this.host.api.getItem("http://127.0.0.1/other.mp3").getStatus());
        assertEquals("", this.host.api.getCachedPath("http://127.0.0.1/other.mp3"));
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        File file = new File(this.host.app.getCacheDir(), "song.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        this.host.service.cacheMap.setItemPath(URI, file.getPath());
        this.host.api.setItemFlag(URI, true);
        this.host.send(new Intent("com.jalvaro.lagupapinka.AudioCache.action.DELETE").putExtra("com.jalvaro.lagupapinka.extra.FROM_URI", URI));
        assertEquals(Arrays.asList("STATUS_CHANGE", "DELETED"), this.host.actions());
        assertFalse(file.exists());
        assertFalse(this.host.api.isItemSaved(URI));
        // After a successful delete the item is no longer saved and its status is READY, announced
        // by the STATUS_CHANGE before DELETED.
        assertEquals(CacheItem.Status.READY, this.host.api.getItem(URI).getStatus());

        // A folder that is not empty can't be deleted.
        File folder = new File(this.host.app.getCacheDir(), "folder");
        new File(folder, "inside").mkdirs();
        this.host.service.cacheMap.setItemPath(URI, folder.getPath());
        this.host.api.setItemFlag(URI, true);
        this.host.broadcasts.clear();
        // deleteCache returns true for the accepted request even though the deletion itself later
        // fails.
        assertTrue(this.host.api.deleteCache(URI));
        this.host.settle();
        assertEquals(Collections.singletonList("ERROR"), this.host.actions());
        assertEquals(this.host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                this.host.broadcasts.get(0).getStringExtra("com.jalvaro.lagupapinka.extra.ERROR_MESSAGE"));
        // On failure the saved flag is left as it was.
        assertTrue(this.host.api.isItemSaved(URI));
    }

    @Test
    public void mapMakesUniquePathsMergesAndReadsBackWhatItWrote() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // The query is not part of the last path segment, so the name is song.mp3.
        String first = map.createTargetPath("http://127.0.0.1/music/song.mp3?x=1");
        assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), first);
        new File(first).getParentFile().mkdirs();
        new File(first).createNewFile();
        // With song.mp3 now on disk the next candidate is song-1.mp3, base and extension split at
        // the last dot.
        assertEquals(new File(map.getDirectory(), "song-1.mp3").getPath(), map.createTargetPath(URI));

        map.setItemStatus(URI, CacheItem.Status.READY);
        map.setItemFlag("http://127.0.0.1/kept.mp3", true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setItemStatus(URI, CacheItem.Status.DOWNLOADED);
        other.setItemPath(URI, first);
        map.mergeFrom(other);
        // Changing other after the merge must not reach map, which shows the items were copied.
        other.setItemStatus(URI, CacheItem.Status.ERROR);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem(URI).getStatus());
        assertEquals(first, map.getCachedPath(URI));
        // Items that only map holds survive the merge.
        assertTrue(map.isItemSaved("http://127.0.0.1/kept.mp3"));

        map.updateProgress(URI, 75);
        map.writeTo(this.host.app, "map.cache");
        AudioCacheMap read = AudioCacheMap.readFrom(this.host.app, "map.cache");
        // toString covers status, saved flag, path and progress, so equal strings mean the fields
        // round-tripped.
        assertEquals(map.getItem(URI).toString(), read.getItem(URI).toString());
        assertTrue(read.isItemSaved("http://127.0.0.1/kept.mp3"));
    }
}
