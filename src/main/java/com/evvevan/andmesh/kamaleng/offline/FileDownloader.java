/*
 * Download requests arrive as intents and are handled one at a time on IntentService's worker
 * thread. CANCEL intents are also seen at once on the main thread in onStartCommand. The two
 * threads share cancelRequests, runningLink and runningCancelled, and touch them only under the
 * service's lock. download marks the running link and checks for cancellation before connecting
 * and between buffers, then clears the mark in finally. resultIntent copies the request's extras
 * onto every broadcast, so a receiver can match each result to its request.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time, for AudioCacheService. The
 * file is written beside TO_PATH and renamed to it only when complete, so a cancelled or failed
 * download leaves nothing at TO_PATH. Each request ends in exactly one DOWNLOADED, CANCELLED or
 * ERROR local broadcast, after DOWNLOADING and PROGRESS broadcasts. The CANCEL action stops the
 * running download of its FROM_URI and the ones queued before it.
 */
public class FileDownloader extends IntentService {
    private static final long PROGRESS_INTERVAL_MS = 250;
    /**
     * For each link, how many CANCEL intents have been received in onStartCommand but not yet
     * reached in the queue. The queue is handled in order, so while a link is here every
     * download of it that is handled was requested before the CANCEL.
     */
    private final Map<String, Integer> cancelRequests = new HashMap<>();
    /**
     * Link of the download in progress, or null between downloads, so onStartCommand can tell
     * whether a CANCEL hits it.
     */
    private String runningLink;
    /**
     * Read by fetch between buffers; set either from onStartCommand on the main thread or from
     * cancelRequests when a download starts.
     */
    private boolean runningCancelled;
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A CANCEL is recorded here, before it joins the queue, so that it reaches the running
     * download at once and the queued ones when they come up.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only CANCEL is inspected here; every intent still goes on to super, so a CANCEL also
        // takes its place in the queue behind earlier requests.
        if ((intent != null) && "com.evvevan.andmesh.kamaleng.offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final String link = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FROM_URI");
            if (link != null) {
                synchronized (this) {
                    final Integer count = cancelRequests.get(link);
                    // A count rather than a flag: after two CANCELs for one link, handling the
                    // first queued one brings the count to 1, and the link stays cancelled until
                    // the second is reached.
                    cancelRequests.put(link, (count == null) ? 1 : count + 1);
                    if (link.equals(runningLink)) {
                        runningCancelled = true;
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if ("com.evvevan.andmesh.kamaleng.offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Every download requested before this CANCEL has now been handled.
            final String link = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FROM_URI");
            synchronized (this) {
                final Integer count = cancelRequests.get(link);
                // Decrements, and removes the entry at the last one, so downloads of this link
                // queued after the CANCEL run normally.
                if ((count != null) && (count > 1)) {
                    cancelRequests.put(link, count - 1);
                } else {
                    cancelRequests.remove(link);
                }
            }
            return;
        }
        download(intent);
    }

    private void download(Intent request) {
        final String link = request.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FROM_URI");
        final String toPath = request.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.TO_PATH");
        // A request with no link or destination ends at once in a single ERROR broadcast and never
        // becomes the running link.
        if ((link == null) || link.isEmpty() || (toPath == null) || toPath.isEmpty()) {
            sendError(request, "No link or no destination to download");
            return;
        }
        synchronized (this) {
            runningLink = link;
            // A CANCEL that arrived while this request waited in the queue is still in
            // cancelRequests, so the request is cancelled before any connection is made.
            runningCancelled = cancelRequests.containsKey(link);
        }
        try {
            if (isCancelled()) {
                localBroadcastManager.sendBroadcast(resultIntent("com.evvevan.andmesh.kamaleng.offline.FileDownloader.broadcast.CANCELLED", request));
                return;
            }
            localBroadcastManager.sendBroadcast(resultIntent("com.evvevan.andmesh.kamaleng.offline.FileDownloader.broadcast.DOWNLOADING", request));
            final File temp = new File(toPath + ".part");
            try {
                if (fetch(request, link, temp)) {
                    // A failed rename is thrown so the catch below handles it: the part file is
                    // deleted and ERROR is sent.
                    if (!temp.renameTo(new File(toPath))) {
                        throw new IOException("Unable to rename " + temp.getPath() + " to " + toPath);
                    }
                    localBroadcastManager.sendBroadcast(resultIntent("com.evvevan.andmesh.kamaleng.offline.FileDownloader.broadcast.DOWNLOADED", request));
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    temp.delete();
                    // fetch returns false only on cancellation, so the partial file is dropped and
                    // CANCELLED is sent instead of DOWNLOADED.
                    localBroadcastManager.sendBroadcast(resultIntent("com.evvevan.andmesh.kamaleng.offline.FileDownloader.broadcast.CANCELLED", request));
                }
            } catch (IOException e) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
                // An IOException that arrives while the download is marked cancelled is reported
                // as CANCELLED, so the request ends the way its cancel asked.
                if (isCancelled()) {
                    localBroadcastManager.sendBroadcast(resultIntent("com.evvevan.andmesh.kamaleng.offline.FileDownloader.broadcast.CANCELLED", request));
                } else {
                    sendError(request, (e.getMessage() != null) ? e.getMessage() : e.toString());
                }
            }
        } finally {
            // Clearing in finally, which also runs on unchecked exceptions, means a CANCEL
            // arriving afterwards only counts in cancelRequests and cannot mark a download that
            // has finished.
            synchronized (this) {
                runningLink = null;
                runningCancelled = false;
            }
        }
    }

    /**
     * Writes the response body to temp. Returns false when the download was cancelled part way,
     * and throws for a failed connection, a status other than 2xx or an unacceptable content
     * type.
     */
    private boolean fetch(Intent request, String link, File temp) throws IOException {
        final URL url = new URL(link);
        // Only http and https reach the cast below; for other protocols such as file,
        // openConnection would not return an HttpURLConnection.
        if (!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol())) {
            throw new IOException("Not an HTTP link: " + link);
        }
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Both values are milliseconds. A host that does not answer fails after 15 s, and a
            // transfer that stalls fails after 30 s without data. Either case becomes an
            // IOException, reported as ERROR, or as CANCELLED when the download was cancelled
            // meanwhile.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = request.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.ACCEPT_HEADER");
            if ((accept != null) && !accept.isEmpty()) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any code outside 200–299, such as 404 or 304, ends the download with the code and
            // message in the error.
            final int code = connection.getResponseCode();
            if ((code < 200) || (code >= 300)) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + link);
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = request.getStringArrayListExtra("com.evvevan.andmesh.kamaleng.offline.extra.UNACCEPTABLE_MIME_TYPES");
            if ((contentType != null) && (unacceptable != null)) {
                // Parameters after ';' are dropped first, so "text/html; charset=UTF-8" matches an
                // unacceptable "text/html", ignoring case.
                final String mimeType = contentType.split(";", 2)[0].trim();
                for (String type : unacceptable) {
                    if (mimeType.equalsIgnoreCase(type)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + link);
                    }
                }
            }
            // 0 when the length is unknown.
            final long total = Math.max(connection.getContentLength(), 0);
            long progress = 0;
            // Starting at 0 makes the first buffer send a PROGRESS at once.
            long nextProgressTime = 0;
            // try-with-resources closes both streams before disconnect runs in the outer finally,
            // including on the early return for cancellation.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before its write, so a cancelled download stops
                    // within one 8192-byte buffer; a read blocked on the network still waits for
                    // data or the read timeout.
                    if (isCancelled()) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    final long now = SystemClock.elapsedRealtime();
                    // Throttled by elapsed time: with buffers every 10 ms and a 250 ms interval,
                    // about one buffer in 25 sends PROGRESS. The last bytes may get no PROGRESS of
                    // their own, since DOWNLOADED follows.
                    if (now >= nextProgressTime) {
                        nextProgressTime = now + PROGRESS_INTERVAL_MS;
                        final Intent progressIntent = resultIntent("com.evvevan.andmesh.kamaleng.offline.FileDownloader.broadcast.PROGRESS", request);
                        progressIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.TOTAL_BYTES", total);
                        localBroadcastManager.sendBroadcast(progressIntent);
                    }
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private synchronized boolean isCancelled() {
        return runningCancelled;
    }

    private void sendError(Intent request, String message) {
        final Intent errorIntent = resultIntent("com.evvevan.andmesh.kamaleng.offline.FileDownloader.broadcast.ERROR", request);
        errorIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * A broadcast carrying the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
     * AUTOPLAY_INTENT.
     */
    private Intent resultIntent(String action, Intent request) {
        final Intent intent = new Intent(action);
        // With CATEGORY_DEFAULT set, only receivers whose filters include that category match the
        // broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FROM_URI", request.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FROM_URI"));
        intent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.TO_PATH", request.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.TO_PATH"));
        intent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUDIO_CACHE_FILENAME"));
        // AUTOPLAY is always present on results, false when the request lacked it.
        intent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUTOPLAY", request.getBooleanExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUTOPLAY", false));
        final PendingIntent playIntent = request.getParcelableExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUTOPLAY_INTENT");
        if (playIntent != null) {
            intent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUTOPLAY_INTENT", playIntent);
        }
        return intent;
    }
}
