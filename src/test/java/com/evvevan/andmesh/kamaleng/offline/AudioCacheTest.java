/*
 * Exercises the audio cache service end to end against a real loopback HTTP server. Intents reach
 * the service through AppHost, downloads fetch a 1000-byte body, and every local and global
 * broadcast is recorded as a short event string. Each test delivers intents, settles the host and
 * compares the joined event list, then checks files, cache entries, request counts and the
 * foreground state. setUp binds the service, selects audio_cache.dat and discards the events that
 * produces, so every test starts with an empty list.
 */
package com.evvevan.andmesh.kamaleng.offline;

import static com.evvevan.andmesh.kamaleng.offline.CacheItem.CacheState.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AudioCacheService's jobs against a loopback HTTP server (download, cancel, delete, save and load,
 * the screen's cache file merge, another cache file's update) and its rules: the pending set, the
 * foreground count, saving only changes.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by every action and extra name the service uses.
     */
    private static final String P = "com.evvevan.andmesh.kamaleng.offline.";
    private static final String CACHE = "audio_cache.dat";
    private static final String SCREEN_CACHE = "Audio544824_cache.dat";
    /**
     * "tone" repeated 250 times is 1000 bytes, which is the figure a download reports as PROGRESS
     * 1000.
     */
    private static final byte[] BODY = "tone".repeat(250).getBytes();
    private final List<String> events = new ArrayList<>();
    /**
     * Counts the requests the server answers, to prove a cached or duplicate download makes none.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds /hold responses after their first 100 bytes until released. tearDown releases it so no
     * handler is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AppHost host;
    private AudioCacheService svc;
    private PendingIntent play;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Paths containing html are answered as text/html, which the service must treat as a
            // failed download.
            exchange.getResponseHeaders().add("Content-Type", path.contains("html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 100 bytes go out before any hold, so a held download has already
                // started when the cancel arrives.
                out.write(BODY, 0, 100);
                out.flush();
                if (path.startsWith("/hold")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(BODY, 100, BODY.length - 100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new AppHost();
        svc = host.service(AudioCacheService.class);
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Uses the status extra if present, otherwise the file name; for PROGRESS events
                // it is then replaced by the notification's progress maximum.
                String extra = intent.hasExtra(P + "extra.STATUS") ? intent.getStringExtra(P + "extra.STATUS")
                        : intent.getStringExtra(P + "extra.FILENAME");
                if (action.endsWith("PROGRESS")) {
                    Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    extra = "" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                }
                // Keeps the last segment of the action plus the extra: SAVED with the file
                // audio_cache.dat becomes SAVED audio_cache.dat.
                events.add(action.substring(action.lastIndexOf('.') + 1) + (extra == null ? "" : " " + extra));
            }
        };
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent filter matches only when it holds every category of the intent, so broadcasts
        // that carry the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
        // The autoplay PendingIntent sends an ordinary broadcast, not a local one, so PLAY is
        // recorded through the application.
        host.app.registerReceiver(recorder, new IntentFilter(P + "PLAY"), Context.RECEIVER_NOT_EXPORTED);
        play = PendingIntent.getBroadcast(host.app, 0, new Intent(P + "PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Selecting the file emits its own events; settling and clearing them keeps them out of
        // every test's expected string.
        svc.setCurrentFilename(CACHE, false);
        host.settle();
        events.clear();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * Explicit intent to the cache service; SAVE_CACHE and LOAD_CACHE pass a null link.
     */
    private Intent cacheIntent(String action, String link) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", link);
    }

    private String settle() {
        host.settle();
        // Returns and then clears the events of everything settled, joined by commas in arrival
        // order.
        String result = String.join(",", events);
        events.clear();
        return result;
    }

    private void await(String link, CacheItem.CacheState state) throws InterruptedException {
        // Polls up to 2000 times at 5 ms each, about 10 s, idling the main looper each time so
        // work posted to the main thread runs.
        for (int i = 0; (i < 2000) && (svc.getItem(link).state != state); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(state, svc.getItem(link).state);
    }

    /**
     * Writes a screen cache file holding one DOWNLOADED entry for the link.
     */
    private void writeScreenCache(String link) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setState(link, DOWNLOADED);
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(SCREEN_CACHE, 0))) {
            map.write(out);
        }
    }

    /**
     * The second DOWNLOAD arrives while the first is pending and adds nothing, giving one request
     * and one chain of events. A third DOWNLOAD after completion is answered from the cache with
     * no request, and the foreground state ends.
     */
    @Test
    public void downloadsRemoteTrackOnce() throws Exception {
        String link = base + "a.mp3";
        Intent download = cacheIntent("DOWNLOAD", link).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play);
        host.deliver(download);
        host.deliver(download);
        assertEquals("STATUS_CHANGE QUEUED,PROGRESS 1000,STATUS_CHANGE DOWNLOADING,DOWNLOADING,"
                + "STATUS_CHANGE DOWNLOADED,DOWNLOADED,PLAY,SAVED audio_cache.dat", settle());
        assertEquals(1, requests.get());
        assertArrayEquals(BODY, Files.readAllBytes(new File(svc.getPath(link)).toPath()));
        host.deliver(download);
        assertEquals("STATUS_CHANGE READY,ALREADY_IN_CACHE", settle());
        assertEquals(1, requests.get());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    /**
     * A text/html answer ends in ERROR with no file kept. The error is not final: a second
     * DOWNLOAD asks the server again, giving 2 requests.
     */
    @Test
    public void htmlAnswerIsAnError() {
        String link = base + "html/a.mp3";
        String error = "STATUS_CHANGE QUEUED,STATUS_CHANGE DOWNLOADING,DOWNLOADING,STATUS_CHANGE ERROR,ERROR,"
                + "SAVED audio_cache.dat";
        host.app.startService(cacheIntent("DOWNLOAD", link));
        assertEquals(error, settle());
        assertFalse(new File(svc.getPath(link)).exists());
        host.app.startService(cacheIntent("DOWNLOAD", link));
        assertEquals(error, settle());
        assertEquals(2, requests.get());
    }

    @Test
    public void cancelsRunningDownload() throws Exception {
        String link = base + "hold.mp3";
        host.deliver(cacheIntent("DOWNLOAD", link));
        // A separate FileDownloader takes the job that deliver queued, instead of settle, so the
        // test can cancel while the server holds the body.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        await(link, DOWNLOADING);
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", link), 0, 2);
        // Releasing after CANCEL lets the held response finish, and the download must still end as
        // CANCELLED.
        release.countDown();
        await(link, CANCELLED);
        assertTrue(settle().endsWith("CANCELLED,SAVED audio_cache.dat"));
        assertFalse(new File(svc.getPath(link)).exists());
        // The latch stays open now, so a new download of the same link is not held and completes.
        host.app.startService(cacheIntent("DOWNLOAD", link));
        settle();
        assertEquals(DOWNLOADED, svc.getItem(link).state);
    }

    /**
     * DELETE removes the file, returns the entry to READY and drops its retained flag.
     */
    @Test
    public void deletesDownloadedFile() {
        String link = base + "a.mp3";
        host.app.startService(cacheIntent("DOWNLOAD", link));
        settle();
        File file = new File(svc.getPath(link));
        assertTrue(file.exists());
        host.app.startService(cacheIntent("DELETE", link));
        assertEquals("STATUS_CHANGE READY,DELETED", settle());
        assertFalse(file.exists());
        assertFalse(svc.getItem(link).retained);
    }

    /**
     * Values changed after SAVE_CACHE are replaced on LOAD_CACHE by the saved state, the retained
     * flag and progress 7.
     */
    @Test
    public void savesThenLoadsTheSameEntries() {
        String link = base + "a.mp3";
        svc.setStatus(link, DOWNLOADED);
        svc.setRetain(link, true);
        svc.setProgress(link, 7);
        host.app.startService(cacheIntent("SAVE_CACHE", null));
        assertEquals("STATUS_CHANGE DOWNLOADED,SAVED audio_cache.dat", settle());
        svc.setStatus(link, ERROR);
        svc.setRetain(link, false);
        host.app.startService(cacheIntent("LOAD_CACHE", null));
        assertEquals("STATUS_CHANGE ERROR,LOADED audio_cache.dat", settle());
        CacheItem item = svc.getItem(link);
        assertEquals(DOWNLOADED, item.state);
        assertTrue(item.retained);
        assertEquals(7, item.progress);
    }

    /**
     * With ONLY_IF_CHANGED, a save with nothing new starts no job, so no started service is
     * queued. One status change makes the next save write the file, and after that nothing is new
     * again.
     */
    @Test
    public void savesOnlyWhenChanged() {
        Intent save = cacheIntent("SAVE_CACHE", null).putExtra(P + "extra.ONLY_IF_CHANGED", true);
        host.deliver(save);
        assertNull(shadowOf(host.app).peekNextStartedService());
        svc.setStatus(base + "a.mp3", QUEUED);
        host.deliver(save);
        assertEquals("STATUS_CHANGE QUEUED,SAVED audio_cache.dat", settle());
        host.deliver(save);
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void countsForegroundPerDownload() {
        host.deliver(cacheIntent("DOWNLOAD", base + "a.mp3"));
        host.deliver(cacheIntent("DOWNLOAD", base + "b.mp3"));
        // Only the first queued job runs. The second download is still pending, so the foreground
        // state stays on and nothing is saved yet.
        host.deliver(shadowOf(host.app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(svc).isForegroundStopped());
        assertFalse(events.contains("SAVED audio_cache.dat"));
        assertTrue(settle().endsWith("SAVED audio_cache.dat"));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    /**
     * At launch the screen's old cache file is merged into audio_cache.dat, keeping entries
     * already there such as c.mp3, and then deleted. A later screen file is neither loaded nor
     * deleted.
     */
    @Test
    public void mergesScreenCacheFileOnce() throws Exception {
        writeScreenCache(base + "a.mp3");
        svc.setStatus(base + "c.mp3", QUEUED);
        Robolectric.buildActivity(Audio544824.class).setup();
        assertEquals("STATUS_CHANGE QUEUED,LOADED " + SCREEN_CACHE, settle());
        AudioCacheMap merged = AudioCacheService.findCache(CACHE);
        assertEquals(DOWNLOADED, merged.getStatus(base + "a.mp3"));
        assertEquals(QUEUED, merged.getStatus(base + "c.mp3"));
        assertFalse(host.app.getFileStreamPath(SCREEN_CACHE).exists());
        writeScreenCache(base + "b.mp3");
        Robolectric.buildActivity(Audio544824.class).setup();
        assertEquals("", settle());
        assertTrue(host.app.getFileStreamPath(SCREEN_CACHE).exists());
    }

    /**
     * A download started while other.dat is current still records its result in other.dat, with
     * the file present, after audio_cache.dat has been selected again.
     */
    @Test
    public void updatesAnotherCacheFile() throws Exception {
        String link = base + "a.mp3";
        svc.setCurrentFilename("other.dat", false);
        settle();
        host.deliver(cacheIntent("DOWNLOAD", link).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));
        svc.setCurrentFilename(CACHE, false);
        assertTrue(settle().endsWith("STATUS_CHANGE DOWNLOADED,DOWNLOADED,PLAY,SAVED audio_cache.dat"));
        AudioCacheMap other = AudioCacheMap.read(new DataInputStream(host.app.openFileInput("other.dat")), null);
        assertEquals(DOWNLOADED, other.getStatus(link));
        assertTrue(new File(other.getPath(link)).exists());
    }
}
