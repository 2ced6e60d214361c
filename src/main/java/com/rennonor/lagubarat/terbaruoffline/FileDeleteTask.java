/*
 * Deletes one file on an AsyncTask worker thread and hands the result of File.delete to the
 * callback on the main thread; only the first path passed to execute is used.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread and reports to its callback. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean fileDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // File.delete returns false rather than throwing when the file is missing or can't be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean fileDeleted) {
        callback.onDeleted(fileDeleted);
    }
}
