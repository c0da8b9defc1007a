/*
 * Drives AudioService through the audio screen and through a play intent, and checks the states,
 * positions and error messages it broadcasts, along with what the player bar shows. Each test
 * builds the screen with launch, acts through tap, press or play, and reads the broadcasts through
 * events(), which empties the list so each assertion sees only what the last steps produced. Every
 * shadow player reports a two-second track, so play(2100) always runs past the end of the current
 * track. The shadow of the last created player is kept in player, which the source tests compare
 * against the expected file or URL.
 */
package com.evvevan.andmesh.kamaleng.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService as the audio screen drives it (rows, player bar, menu, seek bar) and as the
 * download-then-play intent starts it: states and broadcasts, sources, repeat and shuffle on
 * completion, errors.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefixes of the broadcast actions and of the extras' keys; the receiver builds its filter
     * and its extra keys by appending names to them.
     */
    private static final String B = "com.evvevan.andmesh.kamaleng.offline.broadcast.";
    private static final String X = "com.evvevan.andmesh.kamaleng.offline.extra.";
    /**
     * CACHED is the track cacheOf marks as downloaded and STREAMED never is, which is what tells
     * the two apart in the source test.
     */
    private static final String CACHED = "http://127.0.0.1:9/a.mp3", STREAMED = "http://127.0.0.1:9/b.mp3";
    private AppHost host;
    private AudioService service;
    private Audio544824 screen;
    private ShadowMediaPlayer player;
    /**
     * Values of the three broadcasts in arrival order, as strings; drained by events().
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // Every data source gets a 2000 ms duration with no preparation delay, so the total reads
        // "0:02" and 2100 ms of looper time finishes a track.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Keeps the shadow of the most recently created MediaPlayer, so after a track change
        // player still refers to the one in use.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        host = new AppHost();
        service = host.service(AudioService.class);
        IntentFilter f = new IntentFilter();
        for (String a : new String[]{"STATE_CHANGED", "ERROR", "POSITION_CHANGED"}) f.addAction(B + a);
        // An intent filter must contain every category an intent carries, so adding DEFAULT lets
        // broadcasts that carry it match.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // The extra read depends on the action: ERROR gives ERROR_MESSAGE, STATE_CHANGED
                // gives STATE, and anything else, here POSITION_CHANGED, gives SEEK_POSITION.
                Object s = i.getExtras().get(X + (i.getAction().endsWith("ERROR") ? "ERROR_MESSAGE"
                        : i.getAction().endsWith("STATE_CHANGED") ? "STATE" : "SEEK_POSITION"));
                // String.valueOf turns a state or an integer position alike into text, so a seek
                // to 1500 is recorded as "1500".
                events.add(String.valueOf(s));
            }
        }, f);
    }

    private void launch() {
        screen = Robolectric.buildActivity(Audio544824.class).setup().get();
        host.settle();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list is measured and laid out at 480 by 800 so that it creates its row views; before
        // that getChildAt has no rows to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /**
     * Clicks the row at the given child position, then settles the host before the caller asserts.
     */
    private void tap(int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.settle();
    }

    private void press(int button) {
        screen.findViewById(button).performClick();
        host.settle();
    }

    /**
     * Advances the main looper's clock by the given time, which moves the shadow player's playback
     * on, then settles the host.
     */
    private void play(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private String bar(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns the recorded values and clears them, so each call covers only the events since the
     * previous call.
     */
    private List<String> events() {
        List<String> copy = new ArrayList<>(events);
        events.clear();
        return copy;
    }

    /** The saved playlist: an asset, a downloaded remote track (its file in the cache) and one to stream. */
    private File savePlaylist() throws IOException {
        // Three tracks, all RECORDED with empty descriptions: an asset name, CACHED and STREAMED.
        Playlist p = new Playlist.PlaylistBuilder("pl", "Audio544824/pl").addTracks(
                new String[]{"tone_a.wav", CACHED, STREAMED}, new String[]{"Tone A", "Cached", "Streamed"},
                new String[]{"", "", ""}, new String[]{"RECORDED", "RECORDED", "RECORDED"}).build();
        // The same file name is handed to createLoadIntent in the last test; mode 0 keeps the file
        // private to the app.
        try (DataOutputStream os = new DataOutputStream(host.app.openFileOutput("Audio544824_playlist.json", 0))) {
            new Playlist.PlaylistLoader(p).write(os);
        }
        // One byte is enough: the tests only need the file to exist and its path to serve as the
        // data source.
        File file = new File(host.app.getFilesDir(), "a.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        return file;
    }

    private static AudioCacheMap cacheOf(File file) {
        // Marks only CACHED as downloaded, with the one-byte file as its path.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setState(CACHED, CacheItem.CacheState.DOWNLOADED);
        map.setPath(CACHED, file.getPath());
        return map;
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        launch();
        tap(1);
        // Without a saved playlist row 1 is Tone C, and a tap goes through Preparing to Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), events());
        assertEquals("Tone C", service.getCurrentItem().title);
        assertEquals("Tone C", bar(R.id.track_title));
        assertEquals("0:02", bar(R.id.time_total));
        assertFalse(service.isStreaming());
    }

    @Test
    public void playerBarPausesResumesSeeksStepsAndStops() {
        launch();
        tap(0);
        play(500);
        // Drops the events from the tap so the pause is checked alone.
        events();
        press(R.id.pause);
        assertEquals(Arrays.asList("Paused"), events());
        // Position at the pause; after another second of looper time, playback must resume within
        // 500 ms of it, showing the clock did not run on while paused.
        int at = service.getCurrentPosition();
        play(1000);
        press(R.id.play);
        assertEquals(Arrays.asList("Playing"), events());
        int pos = service.getCurrentPosition();
        assertTrue(pos >= at && pos < at + 500);

        SeekBar seek = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true); the service broadcasts 1500 and
        // the bar shows 0:01, since 1500 ms is shown in whole seconds rounded down.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1500, true);
        host.settle();
        assertEquals(Arrays.asList("1500"), events());
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", bar(R.id.time_current));

        // From Tone A, next goes to Tone C and prev back to Tone A, each change broadcasting
        // Preparing then Playing.
        press(R.id.next);
        assertEquals("Tone C", bar(R.id.track_title));
        press(R.id.prev);
        assertEquals("Tone A", service.getNowPlayingText());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), events());

        // Stop is a menu item; after it the position reads -1 and the title is empty.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(Arrays.asList("Stopped"), events());
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", bar(R.id.track_title));
    }

    @Test
    public void theEndOfATrackFollowsRepeatAndShuffle() {
        launch();
        tap(1);
        // Repeat is off at first: the end of Tone C moves on to Tone E, and the end of that last
        // track stops playback and clears the title.
        play(2100);
        assertEquals("Tone E", service.getNowPlayingText());
        play(2100);
        assertTrue(service.isStopped());
        assertEquals("", bar(R.id.track_title));

        // One press of the repeat indicator repeats the current track on completion, while next
        // still moves on.
        press(R.id.indicator_repeat);
        tap(1);
        play(2100);
        assertEquals("Tone C", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        press(R.id.next);
        assertEquals("Tone E", service.getNowPlayingText());

        // A second press gives ALL_TRACKS: the end of the last track wraps to Tone A, and prev
        // from the first wraps back to Tone E.
        press(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        play(2100);
        assertEquals("Tone A", service.getNowPlayingText());
        press(R.id.prev);
        assertEquals("Tone E", service.getNowPlayingText());

        // A third press removes the wrap: next on the last track changes nothing and broadcasts
        // nothing.
        press(R.id.indicator_repeat);
        events();
        press(R.id.next);
        assertEquals("Tone E", service.getNowPlayingText());
        assertEquals(Arrays.asList(), events());

        press(R.id.indicator_shuffle);
        // The shuffle order holds playlist indices; tapping the row of the first and letting it
        // finish must land on the second entry, not on the next row.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        tap(order.get(0));
        play(2100);
        assertEquals(order.get(1).intValue(), service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileAndAnotherStreams() throws IOException {
        File file = savePlaylist();
        // The map is registered before launch, so row 1 is expected to play from the file and not
        // from its URL.
        AudioCacheService.registerCache("audio_cache.dat", cacheOf(file));
        launch();
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals(DataSource.toDataSource(file.getPath()), player.getDataSource());
        assertFalse(service.isStreaming());
        tap(2);
        assertTrue(service.isPlaying());
        // The streamed track must reach the player as the URL itself.
        assertEquals(DataSource.toDataSource(STREAMED), player.getDataSource());
        assertTrue(service.isStreaming());
        assertEquals("Streamed", bar(R.id.track_title));
    }

    @Test
    public void aRejectedSourceOrAPlayerErrorIsBroadcastAndShown() throws IOException {
        savePlaylist();
        // setDataSource for STREAMED throws, so no Preparing is broadcast: only Stopped and the
        // message, which also replaces the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAMED), new IOException("Unsupported source"));
        launch();
        tap(2);
        assertEquals(Arrays.asList("Stopped", "Unable to play Streamed (Unsupported source)"), events());
        assertEquals("Unable to play Streamed (Unsupported source)", bar(R.id.track_title));
        assertTrue(service.isStopped());

        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // Fails the next track 500 ms into playback with the two codes the message then quotes;
        // play(600) passes that offset.
        failing.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> failing);
        tap(0);
        play(600);
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped", "Unable to play Tone A (1, -1004)"), events());
        assertEquals("Unable to play Tone A (1, -1004)", bar(R.id.track_title));
    }

    @Test
    public void downloadThenPlayLoadsThePlaylistItDoesNotHold() throws IOException {
        File file = savePlaylist();
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioCacheService.registerCache("audio_cache.dat", cacheOf(file));
        cache.setCurrentFilename("audio_cache.dat", false);
        // Asks for track 1 of playlist pl, which the service does not hold, and carries a
        // PendingIntent for the manager's load of the saved file.
        Intent playIntent = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 1).putExtra(X + "PLAYLIST_ID", "pl")
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio544824_PlaylistManager.createLoadIntent(host.app, "Audio544824_playlist.json"), 0));
        host.deliver(playIntent);
        // Delivery alone leaves the service stopped; only after the host settles has the playlist
        // loaded and track 1, Cached, started from its file.
        assertTrue(service.isStopped());
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals("pl", service.getPlaylist().id);
        assertEquals("Cached", service.getNowPlayingText());
        assertEquals(DataSource.toDataSource(file.getPath()), player.getDataSource());
    }
}
