package com.evvevan.andmesh.kamaleng.offline;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.media.RingtoneManager.getActualDefaultRingtoneUri;
import static android.provider.MediaStore.Audio.AudioColumns.IS_ALARM;
import static android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE;
import static android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
import static com.evvevan.andmesh.kamaleng.offline.TrackInfoTest.choose;
import static com.evvevan.andmesh.kamaleng.offline.TrackInfoTest.launch;
import static com.evvevan.andmesh.kamaleng.offline.TrackInfoTest.savePlaylist;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as ringtone, notification sound or alarm from the audio screen's row menu,
 * through the permission steps.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Action prefix of the service's ERROR and RINGTONE_SET broadcasts.
     */
    private static final String SERVICE = "com.evvevan.andmesh.kamaleng.offline.SetRingtoneService.";

    /** Android's media store, which Robolectric lacks: an entry is the file DISPLAY_NAME in RELATIVE_PATH. */
    public static class Media extends ContentProvider {
        /**
         * Entries in insertion order; an entry's id is its index plus one.
         */
        final List<ContentValues> entries = new ArrayList<>();

        @Override public Uri insert(Uri uri, ContentValues values) {
            entries.add(values);
            // Ids start at 1: the first insert returns id 1, the third id 3.
            return ContentUris.withAppendedId(uri, entries.size());
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Reverses the id given by insert to find the entry.
            ContentValues entry = entries.get((int) ContentUris.parseId(uri) - 1);
            // Creates the public external directory named by RELATIVE_PATH and opens DISPLAY_NAME
            // inside it, so written bytes land where the test reads them.
            File dir = Environment.getExternalStoragePublicDirectory(entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            dir.mkdirs();
            return ParcelFileDescriptor.open(new File(dir, entry.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)),
                    ParcelFileDescriptor.parseMode(mode));
        }
        @Override public boolean onCreate() { return true; }
        /**
         * query returns no cursor, and delete and update change nothing.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void setsAnAssetTrackAsRingtoneNotificationSoundAndAlarm() throws Exception {
        AppHost host = new AppHost();
        // Keeps the provider instance so its entries can be inspected.
        Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Audio544824 screen = launch(host);
        // Asset bytes that each written file must equal.
        byte[] audio = host.app.getAssets().open("Audio544824/tone_a.wav").readAllBytes();
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] flags = {IS_RINGTONE, IS_NOTIFICATION, IS_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] names = {"ringtone", "notification sound", "alarm sound"};

        // Each pass inserts one entry, so the i-th default URI carries id i + 1 and exactly one
        // IS_ flag is true.
        for (int i = 0; i < 3; i++) {
            choose(host, screen, 0, i + 1);
            assertEquals("The " + names[i] + " is set", ShadowToast.getTextOfLatestToast());
            assertEquals(ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, i + 1), getActualDefaultRingtoneUri(host.app, types[i]));
            ContentValues entry = media.entries.get(i);
            assertEquals("Tone A", entry.getAsString(MediaStore.MediaColumns.TITLE));
            for (int f = 0; f < 3; f++) assertEquals(f == i, entry.getAsBoolean(flags[f]));
            // Directory chosen per type from dirs, file named after the asset.
            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "tone_a.wav");
            assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void soundIsSetOnceTheStoragePermissionIsGranted() throws Exception {
        AppHost host = new AppHost();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Audio544824 screen = launch(host);

        // Choosing the alarm without permission requests WRITE_EXTERNAL_STORAGE and sets nothing.
        choose(host, screen, 0, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertNull(getActualDefaultRingtoneUri(host.app, TYPE_ALARM));

        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The permission is granted before the result is handed back, so the retry can write; the
        // alarm then points at id 1, the first insert.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertEquals(ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, 1), getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        AppHost host = new AppHost();
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The playlist holds only a live stream track, and no media provider is registered in this
        // test.
        savePlaylist(host.app, "http://127.0.0.1:8/live", "Radio", "LIVE_STREAM");

        // Item 2 asks for the notification sound, which the toast refuses.
        choose(host, launch(host), 0, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadableAudioBroadcastsError() throws Exception {
        AppHost host = new AppHost();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        savePlaylist(host.app, "missing.wav", "Missing", "RECORDED");
        List<String> broadcasts = new ArrayList<>();
        // Listens for both outcomes, so the assertion shows ERROR and no RINGTONE_SET.
        IntentFilter filter = new IntentFilter(SERVICE + "ERROR");
        filter.addAction(SERVICE + "RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        choose(host, launch(host), 0, 2);
        assertEquals(List.of(SERVICE + "ERROR"), broadcasts);
        // The toast names the asset's path, folder and file name, and no notification sound is
        // set.
        assertEquals("The sound could not be set: Audio544824/missing.wav", ShadowToast.getTextOfLatestToast());
        assertNull(getActualDefaultRingtoneUri(host.app, TYPE_NOTIFICATION));
    }
}
