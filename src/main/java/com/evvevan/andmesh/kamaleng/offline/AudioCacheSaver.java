/*
 * Persists a cache map on a worker thread while running in the foreground. The map is looked up in
 * AudioCacheService's static registry by file name, so it must be registered before this service
 * is started. The result goes out as a local broadcast that names the file.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.findCache) to the app-private
 * file of that name, then broadcasts SAVED, or ERROR when there is no such map or the file cannot
 * be written. It is started with startForegroundService, so it shows a notification while it
 * runs.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Taken from NotificationIds.next once per instance and reused for every startForeground call
     * of that instance.
     */
    private int notificationId;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        // This runs before the worker handles the intent, so the foreground requirement is met
        // even when the write is slow or fails.
        startForeground(notificationId, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.findCache(filename);
        // Starts as ERROR and changes to SAVED only after a complete write, so a missing map and
        // an exception both report ERROR.
        String action = "com.evvevan.andmesh.kamaleng.offline.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces the file's contents; closing the stream at the end of the
            // block flushes the buffer.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                map.write(out);
                action = "com.evvevan.andmesh.kamaleng.offline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ignored) {
                // Reported as ERROR.
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILENAME", filename);
        // The file name is echoed so the receiver can match the result to its request; it is null
        // when the request carried none.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * The notification shown while a cache file is written, on the "audio_cache" channel that
     * AudioCacheService, which starts these services, creates.
     */
    static Notification buildNotification(Context context) {
        // setOngoing keeps the notification from being swiped away while the write runs, and
        // setOnlyAlertOnce keeps repeated starts from alerting again.
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
