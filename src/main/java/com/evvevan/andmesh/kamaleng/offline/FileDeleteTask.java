/*
 * Runs one delete for each execute call. doInBackground works on a worker thread, and AsyncTask
 * hands its result to onPostExecute on the main thread, which passes it to the listener.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and then tells its listener, on the main thread, whether the
 * file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onFinished(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Deletes the path given first. A file that is already gone counts as deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        final File file = new File(paths[0]);
        // delete() is tried first; when it fails, exists() separates a file already gone (true)
        // from one that stayed (false).
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onFinished(success);
    }
}
