/*
 * Exercises the playlist manager by starting it with intents and recording its local broadcasts,
 * and checks the Playlist stepping rules those intents rely on. run clears the record, starts the
 * service, settles the host and returns a copy, so each assertion sees only one command's
 * broadcasts. Results are read back through the manager's static current playlist and getStatus.
 * The cancel test alone drives the service by hand, pausing its worker looper so that LOAD and
 * CANCEL are both queued before either runs.
 */
package com.evvevan.andmesh.kamaleng.offline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager's LOAD, EXPAND, SAVE and CANCEL through the intents the screen sends, and
 * the Playlist rules they rest on (stepping with shuffle and repeat, unequal arrays).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are P plus "action." or "broadcast." plus a name; extra keys are X plus a name.
     */
    private static final String P = "com.evvevan.andmesh.kamaleng.offline.Audio544824.PlaylistManager.";
    private static final String X = "com.evvevan.andmesh.kamaleng.offline.PlaylistManager.extra.";
    private static final String FILE = "Audio544824_playlist.json";
    /**
     * One day in milliseconds, the maximum age every load() intent allows.
     */
    private static final long DAY = 86400000L;
    private final AppHost host = new AppHost();
    private final List<String> seen = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter f = new IntentFilter();
        f.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            f.addAction(P + "broadcast." + a);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String s = i.getStringExtra(X + "STATUS");
                // Cuts P and the ten characters of "broadcast.", so a NOT_LOADED broadcast with
                // status STALE is recorded as "PLAYLIST_NOT_LOADED STALE".
                seen.add(i.getAction().substring(P.length() + 10) + (s != null ? " " + s : ""));
            }
        }, f);
    }

    private Intent intent(String action, String file) {
        return new Intent(P + "action." + action, null, host.app, Audio544824_PlaylistManager.class)
                .putExtra(X + "FILENAME", file);
    }

    private Intent load(String file) {
        return intent("LOAD", file).putExtra(X + "MAX_AGE_MILLISECS", DAY);
    }

    private List<String> run(Intent i) {
        seen.clear();
        host.app.startService(i);
        host.settle();
        return new ArrayList<>(seen);
    }

    private PlaylistStatus status() {
        return Audio544824_PlaylistManager.getStatus(host.app);
    }

    /**
     * The same three strings serve as files, titles and descriptions; only the last track is a
     * LIVE_STREAM.
     */
    private static Playlist three() {
        String[] s = {"a", "b", "c"};
        return new Playlist.PlaylistBuilder("id", "Audio544824/p")
                .addTracks(s, s, s, new String[]{"RECORDED", "RECORDED", "LIVE_STREAM"}).build();
    }

    /**
     * Makes p the current playlist and saves it to FILE; with null the save fails.
     */
    private List<String> save(Playlist p) {
        Audio544824_PlaylistManager.setCurrentPlaylist(p);
        return run(intent("SAVE", FILE));
    }

    @Test
    public void expandFromArraysSavesAndLoadsBack() {
        // In both round trips the folder read back is the name's part before the slash.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(host.app);
        b.name = "Audio544824/playlist_985848_806347_544824";
        Playlist empty = b.build();
        Audio544824_PlaylistManager.setCurrentPlaylist(empty);
        AudioService audio = host.service(AudioService.class);
        // Manager and service start with the same empty playlist; assertSame later shows the
        // service ends up with the expanded object itself.
        audio.setPlaylist(empty);
        // Four resource arrays describe the tracks; SAVE_AFTER_EXPANDING makes one command
        // broadcast both EXPANDED and SAVED.
        Intent i = intent("EXPAND", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audio544824_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio544824_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio544824_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio544824_track_types);
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(i));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio544824_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, audio.getPlaylist());
        assertEquals("Audio544824", expanded.folder);
        assertEquals(3, expanded.size());
        assertEquals(new AudioItem("tone_c.wav", "Tone C", "Two seconds of C (523 Hz)",
                AudioItem.TrackType.RECORDED), expanded.getItem(1));

        // Loading the file just saved, well within a day, gives FRESH and the same id and items.
        assertEquals(singletonList("PLAYLIST_LOADED"), run(load(FILE)));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio544824_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.id, loaded.id);
        assertEquals(expanded.items, loaded.items);
    }

    @Test
    public void saveKeepsPositionAndModesAndFailsWithoutPlaylist() {
        Playlist p = three();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Position, order and modes all differ from a fresh playlist, so the round trip shows each
        // is saved rather than reset.
        p.shuffleOrder = asList(2, 0, 1);
        p.setCurrentIndex(2);
        assertEquals(singletonList("PLAYLIST_SAVED"), save(p));
        assertEquals(PlaylistStatus.SAVED, status());
        // Clears the current playlist so q can only come from the file.
        Audio544824_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(singletonList("PLAYLIST_LOADED"),
                run(Audio544824_PlaylistManager.createLoadIntent(host.app, FILE)));
        Playlist q = Audio544824_PlaylistManager.getCurrentPlaylist();
        assertEquals(p.items, q.items);
        assertEquals(2, q.getCurrentIndex());
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals("Audio544824", q.folder);

        // With no current playlist the save is an ERROR broadcast with status ERROR_SAVING.
        assertEquals(singletonList("ERROR ERROR_SAVING"), save(null));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void loadReportsMissingEmptyNameCorruptAndStale() throws Exception {
        // No file yet gives NOT_LOADED with NOT_FOUND, while an empty name gives an ERROR
        // broadcast instead.
        assertEquals(singletonList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load(FILE)));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals(singletonList("ERROR ERROR_LOADING"), run(load("")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        Path file = host.app.getFileStreamPath(FILE).toPath();
        // A file that is not JSON gives NOT_LOADED with ERROR_LOADING.
        Files.write(file, "not json".getBytes(UTF_8));
        assertEquals(singletonList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load(FILE)));

        save(three());
        JSONObject o = new JSONObject(new String(Files.readAllBytes(file), UTF_8));
        // A timestamp one day and one minute old exceeds the one-day limit of load(), so the
        // result is STALE.
        o.put("timestamp", System.currentTimeMillis() - DAY - 60000);
        Files.write(file, o.toString().getBytes(UTF_8));
        assertEquals(singletonList("PLAYLIST_NOT_LOADED STALE"), run(load(FILE)));
        assertEquals(PlaylistStatus.STALE, status());
        // The same file loads through createLoadIntent, so that intent does not carry the one-day
        // limit.
        assertEquals(singletonList("PLAYLIST_LOADED"),
                run(Audio544824_PlaylistManager.createLoadIntent(host.app, FILE)));
    }

    @Test
    public void cancelDuringLoadDiscardsTheResult() throws Exception {
        save(three());
        // A distinct object, so assertSame at the end shows the cancelled load replaced nothing.
        Playlist before = new Playlist();
        Audio544824_PlaylistManager.setCurrentPlaylist(before);
        seen.clear();
        Audio544824_PlaylistManager service = Robolectric.buildService(Audio544824_PlaylistManager.class).create().get();
        // Reflection reaches IntentService's private worker looper; pausing it keeps both intents
        // queued until idle().
        Field f = IntentService.class.getDeclaredField("mServiceLooper");
        f.setAccessible(true);
        Looper worker = (Looper) f.get(service);
        shadowOf(worker).pause();
        // Start ids 1 and 2 in order; CANCEL is handed in while LOAD has not yet run.
        service.onStartCommand(load(FILE), 0, 1);
        service.onStartCommand(intent("CANCEL", null), 0, 2);
        shadowOf(worker).idle();
        // The main looper runs afterwards to deliver broadcasts; only the cancellation error
        // appears, with no PLAYLIST_LOADED.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(singletonList("ERROR CANCELLED_LOADING"), seen);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertSame(before, Audio544824_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void nextAndPreviousFollowShuffleAndRepeat() {
        Playlist p = three();
        // A new playlist's next gives 0, and previous from there gives -1 with repeat off.
        assertEquals(0, p.next(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(-1, p.previous());
        p.setCurrentIndex(2);
        // At the last track with repeat off, a finished track gives -1 and the index stays 2.
        assertEquals(-1, p.next(Playlist.AdvanceTrigger.TRACK_FINISHED));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // ONE_TRACK repeats only on TRACK_FINISHED; a MANUAL next still advances, here to 2.
        assertEquals(1, p.next(Playlist.AdvanceTrigger.TRACK_FINISHED));
        assertEquals(2, p.next(Playlist.AdvanceTrigger.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: from 2 to 0, then from 0 back to 2.
        assertEquals(0, p.next(Playlist.AdvanceTrigger.TRACK_FINISHED));
        assertEquals(2, p.previous());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Steps now follow positions in [2,0,1]: from 2, at position 0, previous wraps to 1; next
        // wraps from 1 back to 2, then goes on to 0.
        p.shuffleOrder = asList(2, 0, 1);
        assertEquals(1, p.previous());
        assertEquals(2, p.next(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(0, p.next(Playlist.AdvanceTrigger.MANUAL));
        p.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, 0 goes to 1, but from 1, last in the order, next gives -1.
        assertEquals(1, p.next(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(-1, p.next(Playlist.AdvanceTrigger.MANUAL));
    }

    @Test
    public void unequalArraysGiveNoTracks() {
        String[] two = {"a", "b"};
        // Descriptions has one entry against two, so no track is added.
        assertEquals(0, new Playlist.PlaylistBuilder("id", "n")
                .addTracks(two, two, new String[]{"a"}, new String[]{"RECORDED", "RECORDED"}).build().size());
    }
}
