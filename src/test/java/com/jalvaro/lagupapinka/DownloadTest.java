/*
 * Drives AudioCacheService end to end under Robolectric against a real HTTP server on the loopback
 * interface. Each test checks the broadcasts, the files on disk, the item statuses and the saved
 * cache files. JUnit builds a new DownloadTest, and so a new Host, for each test, and the field
 * initializer creates and binds the service before @Before starts the server. Host.send runs
 * everything that follows a command, while Host.post runs nothing after it. The server answers by
 * path: .html pages as HTML, /missing paths with 404, /slow paths in two halves gated by the
 * release latch, and anything else with SONG as audio/mpeg. @After opens the latch first, then
 * tears down the services and finally the server.
 */
package com.jalvaro.lagupapinka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Static, so every test shares one buffer, which serve() refills with 7s; its 20000-byte
     * length puts the /slow split at 10000.
     */
    private static final byte[] SONG = new byte[20000];
    private final Host host = new Host().start();
    /**
     * Opened in stop() or by a test; until then a /slow response stalls after its first half for
     * up to 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        Arrays.fill(SONG, (byte) 7);
        // Port 0 lets the system pick a free port, which uri() reads back; a backlog of 0 means
        // the system default.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is declared up front, so even a /slow reply announces all 20000 bytes
            // while holding back the second half; a /missing path still carries a body with its
            // 404.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    // The await result is ignored: after 10 seconds the rest is written anyway, so
                    // a latch that is never opened cannot hold the handler thread forever.
                    this.release.await(10, TimeUnit.SECONDS);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; the try-with-resources then closes the stream with
                // only the first half written.
                Thread.currentThread().interrupt();
            }
        });
        this.server.start();
    }

    @After
    public void stop() throws Exception {
        // Opened before anything else so a /slow handler still waiting can finish while the host
        // settles and before the server stops.
        this.release.countDown();
        this.host.stop();
        // A delay of 0 stops the server without waiting for open exchanges.
        this.server.stop(0);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    private static Intent download(String uri) {
        return new Intent("com.jalvaro.lagupapinka.AudioCache.action.DOWNLOAD").putExtra("com.jalvaro.lagupapinka.extra.FROM_URI", uri);
    }

    private void makeCurrent(String filename) throws Exception {
        // Saving and then loading the same name makes it the current cache file; the clear
        // afterwards keeps these broadcasts out of the test's assertions.
        this.host.send(new Intent("com.jalvaro.lagupapinka.AudioCache.action.SAVE_CACHE").putExtra("com.jalvaro.lagupapinka.extra.FILENAME", filename));
        this.host.send(new Intent("com.jalvaro.lagupapinka.AudioCache.action.LOAD_CACHE").putExtra("com.jalvaro.lagupapinka.extra.FILENAME", filename));
        this.host.broadcasts.clear();
    }

    @Test
    public void downloadStoresTheFileSavesTheCacheAndSendsTheAutoplayIntent() throws Exception {
        makeCurrent("download.cache");
        String uri = uri("/music/song.mp3");
        // Checked below as the first broadcast sent through the application context.
        PendingIntent play = PendingIntent.getBroadcast(this.host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        this.host.send(download(uri).putExtra("com.jalvaro.lagupapinka.extra.AUTOPLAY", true).putExtra("com.jalvaro.lagupapinka.extra.AUTOPLAY_INTENT", play));

        // The exact sequence is pinned, so an extra, missing or reordered broadcast fails the
        // test.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED", "SAVED"), this.host.actions());
        String path = this.host.api.getCachedPath(uri);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(this.host.api.isItemSaved(uri));
        assertEquals("test.PLAY", shadowOf(this.host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(this.host.service).isForegroundStopped());
        // Read back from disk, so this checks the saved cache file and not only the in-memory map.
        assertEquals(path, AudioCacheMap.readFrom(this.host.app, "download.cache").getCachedPath(uri));

        this.host.broadcasts.clear();
        // Same uri again, without autoplay: it is already cached, so no download runs and the item
        // stays READY.
        this.host.send(download(uri));
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE", "SAVED"), this.host.actions());
        assertEquals(CacheItem.Status.READY, this.host.api.getItem(uri).getStatus());
        assertTrue(shadowOf(this.host.service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerAndHttpErrorLeaveTheItemInError() throws Exception {
        for (String uri : new String[]{uri("/music/page.html"), uri("/missing.mp3")}) {
            // Cleared for each uri, so after the loop the list holds only the /missing.mp3
            // broadcasts that the final check relies on.
            this.host.broadcasts.clear();
            this.host.send(download(uri));
            assertEquals("ERROR", this.host.actions().get(this.host.actions().size() - 1));
            assertEquals(CacheItem.Status.ERROR, this.host.api.getItem(uri).getStatus());
            // Neither a wrong content type nor a 404 may leave a file at the cached path.
            assertFalse(new File(this.host.api.getCachedPath(uri)).exists());
        }
        assertTrue(this.host.broadcasts.get(this.host.broadcasts.size() - 1).getStringExtra("com.jalvaro.lagupapinka.extra.FILE").contains("404"));
    }

    @Test
    public void offlineDownloadQueuesNothing() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) this.host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that the finally block can put back the same network.
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        // Announces the change as the system would; settle() runs its delivery before the download
        // is tried.
        this.host.app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        this.host.settle();
        try {
            // Offline, download must report false and add no item for the uri.
            assertFalse(this.host.api.download(uri("/music/song.mp3"), false, false, null));
            assertFalse(this.host.api.hasItem(uri("/music/song.mp3")));
            assertTrue(shadowOf(this.host.service).isForegroundStopped());
        } finally {
            // In finally so the network is put back even when an assertion fails; the check after
            // it shows ConnectivityChecker saw the restore.
            shadowOf(manager).setActiveNetworkInfo(network);
            this.host.app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            this.host.settle();
        }
        assertTrue(ConnectivityChecker.isOnline());
    }

    @Test
    public void downloadStoppedMidwayIsCancelled() throws Exception {
        String uri = uri("/slow.mp3");
        // send() stops settling after one quiet second, and the server is still holding back the
        // second half, so the item is left mid-download.
        this.host.send(download(uri));
        assertEquals(CacheItem.Status.DOWNLOADING, this.host.api.getItem(uri).getStatus());
        // The downloader service is destroyed while its transfer waits; opening the latch then
        // lets the pending read return so the cancellation shows.
        this.host.destroy(FileDownloader.class);
        this.release.countDown();
        this.host.settle();
        assertEquals(CacheItem.Status.CANCELLED, this.host.api.getItem(uri).getStatus());
        assertFalse(new File(this.host.api.getCachedPath(uri)).exists());
        assertTrue(shadowOf(this.host.service).isForegroundStopped());
    }

    @Test
    public void downloadEndingAfterItsFileStoppedBeingCurrentIsRecordedThere() throws Exception {
        makeCurrent("first.cache");
        String uri = uri("/music/song.mp3");
        // post() runs nothing after the command, so the downloader's start intent stays in the
        // started-services queue.
        this.host.post(download(uri));
        // Taking it off the queue here keeps the settle inside makeCurrent from running the
        // download before the current file changes.
        Intent downloader = shadowOf(this.host.app).getNextStartedService();
        makeCurrent("second.cache");
        // The download now runs while second.cache is current.
        this.host.send(downloader);

        assertEquals("DOWNLOADED", this.host.actions().get(this.host.actions().size() - 1));
        AudioCacheMap first = AudioCacheMap.readFrom(this.host.app, "first.cache");
        assertTrue(first.isItemSaved(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(uri).getStatus());
        assertEquals(this.host.api.getCachedPath(uri), first.getCachedPath(uri));
    }
}
