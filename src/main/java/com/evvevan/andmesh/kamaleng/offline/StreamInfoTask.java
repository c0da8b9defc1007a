/*
 * Builds the status page URL from the stream's protocol, host and port, and fetches it with
 * five-second timeouts and a browser User-Agent. It reads the whole body as UTF-8 and parses it
 * into StreamStats. The result reaches the listener on the main thread. Every exception, whether
 * from a malformed URL, a connection failure or the cast, gives the empty instance.
 */
package com.evvevan.andmesh.kamaleng.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its SHOUTcast-style status page (/7.html at the stream's host
 * and port) for the "Track info" dialog. Executed with the stream's URL; a server that cannot be
 * reached or read gives {@link StreamStats#empty()}.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamStats> {

    /**
     * Called on the main thread with the server's statistics.
     */
    public interface Listener {
        void onStreamStats(StreamStats stats);
    }

    private final Listener listener;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(String... params) {
        HttpURLConnection conn = null;
        try {
            URL stream = new URL(params[0]);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            // The cast holds for http and https; any other protocol throws ClassCastException,
            // which is caught and gives empty.
            conn = (HttpURLConnection) statusPage.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // SHOUTcast servers send the audio stream instead of the page to clients that are not
            // browsers.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = conn.getInputStream()) {
                return StreamStats.parse(readText(in));
            }
        } catch (Exception e) {
            return StreamStats.empty();
        } finally {
            // Disconnects on every path, after try-with-resources has closed the input stream.
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        listener.onStreamStats(stats);
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // The whole response is held in memory before it is decoded, so a multi-byte character
        // split across reads stays intact.
        return out.toString("UTF-8");
    }
}
