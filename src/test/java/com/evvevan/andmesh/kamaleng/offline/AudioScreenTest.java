/*
 * Drives the audio screen through Robolectric while AppHost stands in for the bound cache and
 * audio services. launch builds the screen from a launcher intent and settles, list lays the
 * RecyclerView out at 480 by 800 so rows exist, and rowEntry builds a row's context menu. Tests
 * start either from the three built-in tracks or from a playlist file written beforehand. They
 * then act through clicks, menus and recreation, and check rows, services, dialogs, toasts and
 * files.
 */
package com.evvevan.andmesh.kamaleng.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The audio screen as the launcher starts it: its list, player bar buttons, menus, row menu,
 * refresh, share and configuration changes.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private AppHost host;
    private ActivityController<Audio544824> controller;
    private Audio544824 screen;
    private HttpServer server;

    @Before
    public void setUp() {
        // Every media source reports itself as 2000 ms long and ready without delay, so playback
        // starts during settle and seeking to 1500 ms stays within the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        host = new AppHost();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /**
     * The launcher intent plus setup runs create through resume; settle lets the bound services
     * and the playlist load finish.
     */
    private void launch() {
        controller = Robolectric.buildActivity(Audio544824.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        screen = controller.get();
        host.settle();
    }

    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the list has no child rows, so findViewByPosition and
        // getChildCount would see nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Returns null when the row at that position is not laid out, such as one scrolled off screen.
     */
    private View row(int index) {
        return list().getLayoutManager().findViewByPosition(index);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The row's context menu as a long press builds it; null when it has no entry of the group. */
    private MenuItem rowEntry(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    /**
     * Picks the row's entry of that group and settles, so the service work it starts is done
     * before the test checks.
     */
    private void chooseRow(int index, int group) {
        screen.onContextItemSelected(rowEntry(index, group));
        host.settle();
    }

    private Menu optionsMenu() {
        return shadowOf(screen).getOptionsMenu();
    }

    /**
     * Saves a playlist the screen loads at launch in place of its built-in tracks; the titles are
     * Track 0, Track 1 and so on, by position.
     */
    private void writePlaylist(String... uris) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio544824/playlist_985848_806347_544824",
                "Audio544824/playlist_985848_806347_544824");
        builder.items = new ArrayList<>();
        for (String uri : uris) {
            builder.items.add(new AudioItem(uri, "Track " + builder.items.size(), "d", AudioItem.TrackType.RECORDED));
        }
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio544824_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistLoader(builder.build()).write(out);
        }
    }

    /**
     * Answers every path with 4096 zero bytes as audio/mpeg and returns a song URL on the free
     * port.
     */
    private String serveAudio() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[4096];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
    }

    /**
     * With no saved playlist the screen lists three built-in tracks, shows no current track and
     * saves the playlist file.
     */
    @Test
    public void launchShowsTheTracksOfTheArraysAndSavesThePlaylist() {
        launch();
        assertEquals(3, list().getChildCount());
        assertEquals("Tone A", text(row(0), R.id.row_title));
        assertEquals("Two seconds of E (659 Hz)", text(row(2), R.id.row_description));
        assertEquals(screen.getString(R.string.no_track), text(screen.findViewById(R.id.music_controls), R.id.track_title));
        assertTrue(new File(host.app.getFilesDir(), "Audio544824_playlist.json").exists());
    }

    @Test
    public void shuffleOrderIsSharedAndModesCycleAndAreKeptAcrossARestart() {
        launch();
        Playlist shown = ((PlaylistAdapter) list().getAdapter()).playlist;
        // A separate Playlist over the same items is handed to the service, which shows whether
        // the screen's shuffle reaches the service's playlist.
        Playlist service = new Playlist.PlaylistBuilder(shown.id, shown.name).build();
        service.items = shown.items;
        host.service(AudioService.class).setPlaylist(service);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.shuffleMode);
        assertEquals(3, service.shuffleOrder.size());
        // Shuffling gives both playlists the same three-entry order.
        assertEquals(shown.shuffleOrder, service.shuffleOrder);
        View repeat = screen.findViewById(R.id.indicator_repeat);
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.repeatMode);
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.repeatMode);
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.OFF, service.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.shuffleMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);

        // After the screen is destroyed and launched again, the menu must still check ALL_TRACKS
        // and shuffle on.
        controller.pause().stop().destroy();
        launch();
        // Refreshes the menu's check marks before they are read.
        screen.onPrepareOptionsMenu(optionsMenu());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    /**
     * With no current track the shared text names the app. A row menu entry shares that row's
     * title, and after row 2 plays the menu's share names its track.
     */
    @Test
    public void shareSendsTheTrackBeingListenedTo() {
        launch();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Kamaleng Offline", sent.getStringExtra(Intent.EXTRA_TEXT));
        chooseRow(1, 4);
        assertEquals("Listening to Tone C", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(2).performClick();
        host.settle();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone E", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Group 16 is absent before anything plays and on a row that is not current. The checks then
     * show group 14 starting playback, 16 pausing, 15 resuming, 18 returning to position 0 and 17
     * stopping.
     */
    @Test
    public void rowMenuPlaybackEntriesActOnTheCurrentTrack() {
        launch();
        assertNull(rowEntry(0, 16));
        chooseRow(0, 14);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertNull(rowEntry(1, 16));
        chooseRow(0, 16);
        assertTrue(service.isPaused());
        chooseRow(0, 15);
        assertTrue(service.isPlaying());
        service.seekTo(1500);
        chooseRow(0, 18);
        assertEquals(0, service.getCurrentPosition());
        chooseRow(0, 17);
        assertTrue(service.isStopped());
    }

    /**
     * Before a download, the asset row offers no group 12 entry and the remote row no group 19
     * entry. Group 12 then downloads the remote track, group 19 deletes it, and a group 11 entry
     * appears afterwards.
     */
    @Test
    public void rowMenuDownloadsARemoteTrackThenDeletesIt() throws Exception {
        String url = serveAudio();
        writePlaylist("tone_a.wav", url);
        launch();
        assertEquals(2, list().getChildCount());
        assertNull(rowEntry(0, 12));
        assertNull(rowEntry(1, 19));
        chooseRow(1, 12);
        assertEquals(screen.getString(R.string.status_downloaded), text(row(1), R.id.row_status));
        File file = new File(host.service(AudioCacheService.class).getPath(url));
        assertTrue(file.exists());
        assertNull(rowEntry(1, 12));
        row(1).performClick();
        host.settle();
        // Stopping and starting the screen while the downloaded track plays must keep it PLAYING
        // in the cache and played from the file, not streamed.
        controller.stop().start();
        host.settle();
        assertEquals(CacheItem.CacheState.PLAYING, host.service(AudioCacheService.class).getItem(url).state);
        assertFalse(host.service(AudioService.class).isStreaming());
        assertEquals(screen.getString(R.string.status_downloaded), text(row(1), R.id.row_status));
        chooseRow(1, 19);
        assertFalse(file.exists());
        assertEquals(View.GONE, row(1).findViewById(R.id.row_status).getVisibility());
        assertNotNull(rowEntry(1, 11));
    }

    /**
     * The saved playlist is deleted first, so its return proves the refresh saved it. The refresh
     * item shows an action view until the work settles.
     */
    @Test
    public void refreshRebuildsAndSavesThePlaylistWithProgressOnItsItem() {
        launch();
        File saved = new File(host.app.getFilesDir(), "Audio544824_playlist.json");
        assertTrue(saved.delete());
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertTrue(saved.exists());
        assertEquals(PlaylistStatus.SAVED, Audio544824_PlaylistManager.getStatus(screen));
        assertEquals(3, list().getChildCount());
    }

    @Test
    public void rotationKeepsTheListPositionAndTheTrackInfoDialog() throws Exception {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < 40; i++) uris.add("tone_a.wav");
        writePlaylist(uris.toArray(new String[0]));
        launch();
        list().scrollToPosition(30);
        // A second layout pass settles the scroll before the first fully visible position is read.
        list();
        int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 20);
        // Group 6 opens the info dialog for the first visible row, whose title is Track followed
        // by its position.
        chooseRow(first, 6);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());

        controller.recreate();
        screen = controller.get();
        host.settle();
        // Recreation must restore the same first fully visible row.
        assertEquals(first, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // Robolectric does not restore managed dialogs: show it as Android's restore would, from
        // what the recreated screen restored.
        screen.showDialog(2);
        assertNotSame(shown, ShadowDialog.getLatestDialog());
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Track " + first, title.getText().toString());
    }

    /**
     * The info request for row 1 is made without settling, so it is still pending when the screen
     * is recreated. After settle, the dialog shown on the recreated screen carries that row's
     * title, Tone C.
     */
    @Test
    public void rotationWhileAssetTrackInfoIsPendingAndThePlaylistIsStillLoading() {
        launch();
        screen.onContextItemSelected(rowEntry(1, 6));
        controller.recreate();
        screen = controller.get();
        // Android restores the managed progress dialog before the playlist has loaded again.
        screen.showDialog(3);
        host.settle();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Tone C", title.getText().toString());
    }

    /**
     * The action only shows a toast while nothing plays. Once row 30 plays and the list is back at
     * the top, it lays row 30 out again without a second toast.
     */
    @Test
    public void goToCurrentTrackBringsItsRowIntoView() throws Exception {
        writePlaylist(Collections.nCopies(40, "tone_a.wav").toArray(new String[0]));
        launch();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        list().scrollToPosition(30);
        row(30).performClick();
        host.settle();
        list().scrollToPosition(0);
        assertNull(row(30));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertNotNull(row(30));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /**
     * A cache file prepared before launch marks the remote track DOWNLOADED with an existing file.
     * The row must therefore show it as downloaded once the screen has merged and loaded that
     * file.
     */
    @Test
    public void rowsShowADownloadOnceTheMergedCacheHasLoaded() throws Exception {
        String url = "http://127.0.0.1:8/song.mp3";
        writePlaylist(url);
        AudioCacheMap map = new AudioCacheMap(null);
        map.setState(url, CacheItem.CacheState.DOWNLOADED);
        map.setPath(url, map.buildPath(url));
        new File(map.getCacheDir()).mkdirs();
        assertTrue(new File(map.getPath(url)).createNewFile());
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio544824_cache.dat", Context.MODE_PRIVATE))) {
            map.write(out);
        }
        launch();
        assertEquals(screen.getString(R.string.status_downloaded), text(row(0), R.id.row_status));
    }

    /**
     * AutoPlayTrack 2 starts the service on index 2; a later launch asking for index 0 leaves
     * index 2 current.
     */
    @Test
    public void autoplayStartsOnlyWhenTheServiceIsStopped() {
        controller = Robolectric.buildActivity(Audio544824.class, new Intent().putExtra("AutoPlayTrack", 2)).setup();
        screen = controller.get();
        host.settle();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(Audio544824.class, new Intent().putExtra("AutoPlayTrack", 0)).setup();
        host.settle();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }
}
