/*
 * Applies one finished download to a cache map, on a worker thread while running in the
 * foreground. The map is the one registered under the given name if there is one, otherwise the
 * one read from the file, otherwise a new empty map. After the three setters it is written back to
 * the same file, so the file always ends up holding the update. The result broadcast carries
 * everything the receiver needs, including the autoplay PendingIntent when the request had one.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has loaded.
 * Action SET_DOWNLOADED marks KEY as downloaded and retained at PATH in the cache of
 * AUDIO_CACHE_FILENAME (its registered map, else the file, else a new map) and saves that to the
 * file, then broadcasts SAVED with KEY, PATH and the AUTOPLAY extras, or ERROR with KEY. It is
 * started with startForegroundService, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Taken from NotificationIds.next once per instance and reused for every startForeground call
     * of that instance.
     */
    private int notificationId;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationId = NotificationIds.next();
    }

    /**
     * Every startForegroundService call must be answered with startForeground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses AudioCacheSaver's notification, on the same channel.
        startForeground(notificationId, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is dropped without a broadcast.
        if ((intent == null) || !"com.evvevan.andmesh.kamaleng.offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.KEY");
        final String path = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.PATH");
        String action = "com.evvevan.andmesh.kamaleng.offline.AudioCacheUpdater.broadcast.ERROR";
        // All three extras must be non-empty; otherwise nothing is read or written and ERROR is
        // sent.
        if ((filename != null) && !filename.isEmpty() && (key != null) && !key.isEmpty() && (path != null) && !path.isEmpty()) {
            try {
                AudioCacheMap map = AudioCacheService.findCache(filename);
                if (map == null) {
                    // This can throw IOException for a file of another version or with an unknown
                    // state; that ends in ERROR without writing.
                    map = readFile(filename);
                }
                // Path and retain are set before setState, so a statusListener reacting to
                // DOWNLOADED already sees a retained entry with its path.
                map.setPath(key, path);
                map.setRetain(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // The file is rewritten even when the map came from the registry, keeping the file
                // and the map in step.
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                    map.write(out);
                }
                action = "com.evvevan.andmesh.kamaleng.offline.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException ignored) {
                // Reported as ERROR.
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // These extras go out on ERROR too, so the receiver can tell which request failed.
        result.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUDIO_CACHE_FILENAME", filename);
        result.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.KEY", key);
        result.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.PATH", path);
        result.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUTOPLAY", intent.getBooleanExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUTOPLAY", false));
        // The PendingIntent is passed on only when the request carried one.
        final PendingIntent playIntent = intent.getParcelableExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUTOPLAY_INTENT");
        if (playIntent != null) {
            result.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUTOPLAY_INTENT", playIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The map saved in the app-private file, or a new map when there is no such file yet.
     */
    private AudioCacheMap readFile(String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            // No change listener: a map read only to be updated and saved needs none.
            return AudioCacheMap.read(in, null);
        } catch (FileNotFoundException e) {
            // Only a missing file starts a new map; any other read failure propagates to the
            // caller.
            return new AudioCacheMap(null);
        }
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
