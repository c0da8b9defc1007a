/*
 * Opens the URL in a MediaMetadataRetriever off the main thread and reads the four tags through
 * TrackInfoTask's helpers. It then hands them to the listener on the main thread.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track for the "Track info" dialog. Executed with the track's URL.
 */
public class RemoteInfoTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    public RemoteInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (Exception e) {
            // Any failure gives four nulls, so onPostExecute can always index 0 to 3.
            return new String[4];
        } finally {
            // Runs on both the success and the failure path, so the retriever is always released.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
