/*
 * Runs each start command as a job on one worker thread that opens the url, checks the response
 * code and content type, streams the body into the target file and reports every stage by local
 * broadcast. The volatile stopped flag, set by onDestroy, is the only state shared with the main
 * thread: jobs still queued then answer CANCELLED without connecting, and a running copy loop
 * quits and removes its partial file.
 */
package com.jalvaro.lagupapinka;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download at a time, and answers DOWNLOADING,
 * PROGRESS, DOWNLOADED, ERROR or CANCELLED, each with the extras it was given. A file left
 * incomplete by an error or a stop is removed.
 */
public class FileDownloader extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written on the main thread in onDestroy and read by the worker, hence volatile; once true it
     * stays true for this instance.
     */
    private volatile boolean stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        this.executor.shutdown();
        super.onDestroy();
    }

    private void download(Intent request) {
        if (this.stopped) {
            answer(request, "com.jalvaro.lagupapinka.FileDownloader.broadcast.CANCELLED", null);
            return;
        }
        // DOWNLOADING goes out before the connection is opened, so listeners hear of the attempt
        // even when it then fails.
        answer(request, "com.jalvaro.lagupapinka.FileDownloader.broadcast.DOWNLOADING", null);
        File target = new File(request.getStringExtra("com.jalvaro.lagupapinka.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.jalvaro.lagupapinka.extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra("com.jalvaro.lagupapinka.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 4xx and 5xx count as failures here; any lower code goes on to the body, and
            // since no file has been opened yet nothing is left behind.
            if (code >= 400) {
                answer(request, "com.jalvaro.lagupapinka.FileDownloader.broadcast.ERROR", "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.jalvaro.lagupapinka.extra.UNACCEPTABLE_MIME_TYPES");
            // The media type is compared without parameters and in lower case: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg", so the list entries must be lower case to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                answer(request, "com.jalvaro.lagupapinka.FileDownloader.broadcast.ERROR", "Unacceptable content type: " + type);
                return;
            }
            // getContentLengthLong gives -1 when the server sends no length, and that -1 is passed
            // on as TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // The stop flag is checked once per buffer, so a stop takes effect after the
                // current read of at most 8192 bytes returns.
                while (!this.stopped) {
                    int n = in.read(buffer);
                    if (n < 0) {
                        complete = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress goes out at most four times a second.
                    if (System.currentTimeMillis() - lastProgress >= 250) {
                        lastProgress = System.currentTimeMillis();
                        progress(request, done, total);
                    }
                }
            }
            // complete is true only when end of stream was reached; leaving the loop through the
            // stop flag discards the partial file.
            if (!complete) {
                target.delete();
                answer(request, "com.jalvaro.lagupapinka.FileDownloader.broadcast.CANCELLED", null);
                return;
            }
            // A last PROGRESS is sent so listeners see the final byte count even if the throttle
            // skipped the latest chunks.
            progress(request, done, total);
            answer(request, "com.jalvaro.lagupapinka.FileDownloader.broadcast.DOWNLOADED", null);
        } catch (IOException e) {
            target.delete();
            // An I/O failure after a stop is reported as CANCELLED rather than ERROR; the
            // exception text goes along either way.
            answer(request, this.stopped ? "com.jalvaro.lagupapinka.FileDownloader.broadcast.CANCELLED" : "com.jalvaro.lagupapinka.FileDownloader.broadcast.ERROR", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void progress(Intent request, long done, long total) {
        Intent answer = new Intent("com.jalvaro.lagupapinka.FileDownloader.broadcast.PROGRESS");
        answer.addCategory("android.intent.category.DEFAULT");
        // The request's extras are copied into every answer, so a receiver can match it to its
        // request by FROM_URI or TO_PATH.
        answer.putExtras(request);
        answer.putExtra("com.jalvaro.lagupapinka.extra.PROGRESS_BYTES", done);
        answer.putExtra("com.jalvaro.lagupapinka.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private void answer(Intent request, String action, String message) {
        Intent answer = new Intent(action);
        answer.addCategory("android.intent.category.DEFAULT");
        answer.putExtras(request);
        if (message != null) {
            answer.putExtra("com.jalvaro.lagupapinka.extra.ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
