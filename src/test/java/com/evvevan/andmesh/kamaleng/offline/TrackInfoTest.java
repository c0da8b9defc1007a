/*
 * Opens the track info dialog from a row's context menu on the audio screen and checks what it
 * shows. Tags come from Robolectric's ShadowMediaMetadataRetriever, and stream statistics come
 * from a local HttpServer. Any savePlaylist call has to come before launch, because the screen
 * reads the saved file when it starts. After launch, trackInfo picks the menu item in group 6
 * through choose and takes the newest dialog from ShadowDialog. StreamStats.parse is also checked
 * on its own, with raw status strings.
 */
package com.evvevan.andmesh.kamaleng.offline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info from the audio screen's row menu: tags of an asset or remote track, a live stream's
 * server statistics, and the parsing of the server's status line.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Test
    public void assetTrackShowsItsTagsAndHidesMissingOnes() throws Exception {
        AppHost host = new AppHost();
        AssetFileDescriptor fd = host.app.getAssets().openFd("Audio544824/tone_c.wav");
        // The shadow looks up metadata by a string key built from a descriptor and offset. This
        // transform makes the key "asset@" plus the offset, so the data source on the next line
        // matches the one the screen creates when it opens the same asset.
        DataSource.setFileDescriptorTransform((f, offset) -> "asset@" + offset);
        DataSource toneC = DataSource.toDataSource("asset@" + fd.getStartOffset());
        addMetadata(toneC, METADATA_KEY_TITLE, "C major");
        addMetadata(toneC, METADATA_KEY_ARTIST, "Tuner");
        // The descriptor was opened only to learn the asset's start offset.
        fd.close();

        // With no saved playlist the screen shows its built-in list, and the assertions expect row
        // 1 to be tone_c.wav.
        Dialog info = trackInfo(host, launch(host), 1);
        assertEquals("C major", text(info, R.id.title_text));
        assertEquals("Tuner", text(info, R.id.artist_text));
        // No album tag was registered, so the album line is hidden rather than shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void remoteTrackShowsItsTags() throws Exception {
        AppHost host = new AppHost();
        // The shadow keys this metadata by the URL string itself, so no server is started for it.
        String url = "http://127.0.0.1:8/song.mp3";
        addMetadata(url, METADATA_KEY_ARTIST, "Band");
        addMetadata(url, METADATA_KEY_YEAR, "1999");
        savePlaylist(host.app, url, "Song", "RECORDED");

        // The saved playlist holds one item, so it is row 0.
        Dialog info = trackInfo(host, launch(host), 0);
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
    }

    @Test
    public void liveStreamShowsTheServerStatistics() throws Exception {
        AppHost host = new AppHost();
        // Port 0 lets the system choose a free port, which is read back when the stream URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Fields in order are current listeners 12, status 1, peak 30, max 100, unique 8 and
            // bitrate 128. The rest, "Artist - Song, Live", is the server title, and its inner
            // comma is kept.
            byte[] page = "<html><body>12,1,30,100,8,128,Artist - Song, Live</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            savePlaylist(host.app, "http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Radio", "LIVE_STREAM");
            Dialog info = trackInfo(host, launch(host), 0);
            String n = System.lineSeparator();
            // The playlist title and the server title are joined by a blank line.
            assertEquals("Radio" + n + n + "Artist - Song, Live", text(info, R.id.title_text));
            assertEquals("Online" + n + "Listeners: 12 (8 unique)" + n + "Peak listeners: 30" + n
                    + "Max listeners: 100" + n + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void streamWhoseStatusPageFailsShowsJustItsTitleAndIsNotAskedAgain() throws Exception {
        AppHost host = new AppHost();
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            savePlaylist(host.app, "http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Radio", "LIVE_STREAM");
            Audio544824 screen = launch(host);
            // The first request fails with 500. The second dialog must come from the remembered
            // result, because asked stays at 1.
            trackInfo(host, screen, 0);
            Dialog info = trackInfo(host, screen, 0);
            assertEquals("Radio", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statusLineParsing() {
        // The body tag with attributes, the spaces around fields and the trailing br are all
        // dropped. The title "A, B" keeps its comma.
        StreamStats stats = StreamStats.parse("<html><BODY id=x> 5, 1,9,50,3,64 , A, B <br></body></html>");
        assertEquals("5 1 9 50 3 64 A, B", stats.currentListeners + " " + stats.status + " " + stats.peakListeners
                + " " + stats.maxListeners + " " + stats.uniqueListeners + " " + stats.bitrate + " " + stats.getServerTitle());
        // Six numbers followed by an empty seventh field still parse, giving an empty title.
        assertEquals("", StreamStats.parse("0,0,0,0,0,32,").getServerTitle());
        // Without a seventh field, the input is rejected with the one shared empty instance, hence
        // assertSame. A non-numeric field or null gives that same instance.
        assertSame(StreamStats.empty(), StreamStats.parse("<body>1,1,1,1,1,128</body>"));
        assertSame(StreamStats.empty(), StreamStats.parse("1,1,x,1,1,128,Song"));
        assertSame(StreamStats.empty(), StreamStats.parse(null));
    }

    static Audio544824 launch(AppHost host) {
        Audio544824 screen = Robolectric.buildActivity(Audio544824.class).setup().get();
        host.settle();
        return screen;
    }

    /** Chooses the entry of a row's context menu whose group id is the action. */
    static void choose(AppHost host, Audio544824 screen, int row, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list is measured and laid out at 800 by 800 so that row views exist for getChildAt.
        int size = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 800, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(row).createContextMenu(menu);
        // If no item has the group, chosen stays null. If several do, the last one wins.
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) chosen = menu.getItem(i);
        }
        screen.onContextItemSelected(chosen);
        host.settle();
    }

    /** A saved playlist of one track, fresh, so the screen loads it instead of the arrays. */
    static void savePlaylist(Context context, String uri, String title, String type) throws Exception {
        JSONObject playlist = new JSONObject().put("name", "Audio544824/saved").put("folder", "Audio544824")
                .put("timestamp", System.currentTimeMillis()).put("items", new JSONArray()
                        .put(new JSONObject().put("uri", uri).put("title", title).put("type", type)));
        // Mode 0 is MODE_PRIVATE, so an earlier file of the same name is overwritten.
        try (OutputStream out = context.openFileOutput("Audio544824_playlist.json", 0)) {
            out.write(playlist.toString().getBytes("UTF-8"));
        }
    }

    private static Dialog trackInfo(AppHost host, Audio544824 screen, int row) {
        choose(host, screen, row, 6);
        // This is the most recently shown dialog, which is an earlier one if the menu action
        // showed none.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
