package com.jalvaro.lagupapinka;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background, then tells its callback on the main thread whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= is used instead of &&, so every path is tried even after one fails. No paths
            // gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback may be null; the files are still deleted.
        if (this.callback != null) {
            this.callback.onResult(success);
        }
    }
}
