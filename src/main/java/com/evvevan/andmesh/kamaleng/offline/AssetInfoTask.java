/*
 * Reads a bundled track's metadata off the main thread and hands the four tag strings to the
 * listener once the task completes.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets for the "Track info" dialog. Executed with the
 * track's AssetFileDescriptor, which it closes when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    public AssetInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this track's bytes within the packaged
            // asset file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (Exception e) {
            // Any failure yields four null tags, so onPostExecute can index 0 to 3 without a
            // check.
            return new String[4];
        } finally {
            // On every path the retriever is released and the descriptor closed, whether reading
            // succeeded or failed.
            release(retriever);
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
