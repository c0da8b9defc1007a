/*
 * Runs on an IntentService worker thread to turn a saved cache file back into an AudioCacheMap. It
 * hands the map to the service through the static registry, then reports the outcome by local
 * broadcast. The broadcast is sent whether or not the read succeeded, so a waiting receiver always
 * hears back. The echoed MERGE_AND_DELETE flag lets it decide what to do with the loaded map.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map, registers it under that name with
 * AudioCacheService.registerCache, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME.
 * The request's MERGE_AND_DELETE is echoed, so the service knows what the load was for.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, as on a restart with nothing queued, is ignored and nothing is broadcast.
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILENAME");
        String action;
        // try-with-resources closes the file on all paths. FileNotFoundException is caught before
        // the broader IOException, which also covers a wrong version or an unknown state name
        // thrown by AudioCacheMap.read.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            // The service attaches its own listeners when it adopts the map.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(in, null));
            action = "com.evvevan.andmesh.kamaleng.offline.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.evvevan.andmesh.kamaleng.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.evvevan.andmesh.kamaleng.offline.AudioCacheLoader.broadcast.ERROR";
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILENAME", filename);
        result.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evvevan.andmesh.kamaleng.offline.extra.MERGE_AND_DELETE", false));
        // A local broadcast keeps the result inside this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
