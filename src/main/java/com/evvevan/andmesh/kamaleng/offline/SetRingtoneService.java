/*
 * Handles each request in turn on IntentService's worker thread. It reads the item, folder and
 * type extras, and openAudio picks an asset, a cached file or the URL. saveSound then writes the
 * stream to the public folder and the media store. The new entry's uri becomes the default for the
 * type and is broadcast locally. Any exception at any step becomes a single ERROR broadcast
 * carrying its message, including an unknown type, which surfaces only after the audio is opened.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist track the device's ringtone, notification sound or alarm: copies its audio into
 * the matching public folder of external storage, enters the copy in the MediaStore and sets it as
 * the default for that type. Broadcasts RINGTONE_SET when done, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * The type is one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.evvevan.andmesh.kamaleng.offline.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.SetRingtoneService.AUDIO_FOLDER");
        // A missing type gives -1, which matches no case in getDirectoryName, so the request ends
        // in an ERROR broadcast.
        int type = intent.getIntExtra("com.evvevan.andmesh.kamaleng.offline.SetRingtoneService.RINGTONE_TYPE", -1);
        try {
            Uri newUri;
            // try-with-resources closes the source stream before the default is set, whether the
            // save succeeds or throws.
            try (InputStream in = openAudio(item, folder)) {
                // The file name is the last segment of the track's uri; for example
                // ".../show/ep1.mp3" gives "ep1.mp3".
                newUri = saveSound(in, Uri.parse(item.uri).getLastPathSegment(), item.title, type);
            }
            // An exception here is reported as ERROR even though the copy is already in the media
            // store.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
            Intent setIntent = new Intent("com.evvevan.andmesh.kamaleng.offline.SetRingtoneService.RINGTONE_SET");
            setIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.SetRingtoneService.RINGTONE_TYPE", type);
            setIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.SetRingtoneService.RINGTONE_URI", newUri.toString());
            // Sent through LocalBroadcastManager, so only receivers registered in this app's
            // process get the type and the new uri.
            LocalBroadcastManager.getInstance(this).sendBroadcast(setIntent);
        } catch (Exception e) {
            Intent errorIntent = new Intent("com.evvevan.andmesh.kamaleng.offline.SetRingtoneService.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.SetRingtoneService.ERROR_MESSAGE",
                    e.getMessage() != null ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
        }
    }

    /**
     * Maps the three RingtoneManager types to their public folder names; any other value throws.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Unknown ringtone type " + type);
        }
    }

    /**
     * An asset is opened relative to the playlist's folder when it is set. A remote track is read
     * from the audio cache when it has been downloaded, else from its URL.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "show" and uri "a.mp3", the asset "show/a.mp3" is opened; a null or
            // empty folder uses the uri alone.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        AudioCacheMap map = AudioCacheService.findCache("audio_cache.dat");
        // The cached copy is used only when its file still exists; otherwise the track is
        // downloaded again from its URL.
        if (map != null && map.isCached(item.uri)) {
            File cached = new File(map.getPath(item.uri));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        URLConnection conn = new URL(item.uri).openConnection();
        // Connecting or reading that stalls beyond 15 seconds throws, which ends in an ERROR
        // broadcast.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        return conn.getInputStream();
    }

    /**
     * Writes the audio as the file name into the public folder for the type and enters it in the
     * media store, flagged for that type only. Returns the new entry's uri.
     */
    private Uri saveSound(InputStream in, String name, String title, int type) throws IOException {
        String directory = getDirectoryName(type);
        int dot = name.lastIndexOf('.');
        String mimeType = dot >= 0
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase())
                : null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three type flags is true and IS_MUSIC is false, so the sound is
        // listed only for the chosen type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Since Android 10 the media store refuses a given path (DATA): it makes the file in
            // the named folder itself, and the audio is written through the new entry.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri newUri = insert(values);
            // The media store has already created the file, and the content resolver opens a
            // stream into it through the new entry.
            try (OutputStream out = getContentResolver().openOutputStream(newUri)) {
                copy(in, out);
            }
            return newUri;
        }
        // Before Android 10 the file is written directly. The result of mkdirs is ignored because
        // the folder may already exist; a real failure shows up when FileOutputStream throws.
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // FileOutputStream truncates any existing file of the same name, so an earlier copy is
        // overwritten.
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        // DATA points the entry at the file already written, which is why the insert comes after
        // the copy on this path.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return insert(values);
    }

    private Uri insert(ContentValues values) throws IOException {
        // The sound always lies in external storage.
        Uri newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null from insert becomes an IOException, so the caller reports it as ERROR.
        if (newUri == null) {
            throw new IOException("Could not add " + values.getAsString(MediaStore.MediaColumns.TITLE)
                    + " to the media store");
        }
        return newUri;
    }

    /**
     * Neither stream is closed here; the callers' try-with-resources blocks own them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
