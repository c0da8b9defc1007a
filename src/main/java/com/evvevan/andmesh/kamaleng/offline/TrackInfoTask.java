/*
 * An AsyncTask with no progress type. Each subclass works in doInBackground and delivers its
 * result in onPostExecute on the main thread. The shared static helpers let the tag-reading tasks
 * read and release a retriever the same way.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the background tasks behind the audio screen's "Track info" dialog, so the
 * screen can hold and cancel whichever one is running through a single field. The tasks that read
 * a track's tags report through {@link Listener}; {@link StreamInfoTask} has a listener of its own.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Called on the main thread with the track's tags. A tag the track does not have is null, and
     * all four are null when the audio could not be read.
     */
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Title, album, artist and year, in that order, from a retriever whose data source is set.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The array order matches Listener's argument order, which RemoteInfoTask relies on when
        // it passes indexes 0 to 3. Each missing key comes back as null.
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    /**
     * Catching IOException lets callers release from a finally block without their own handler; a
     * failed release is ignored.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
    }
}
