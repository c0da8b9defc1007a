/*
 * An Android service that keeps an in-memory map from download links to cache items, runs audio
 * downloads and deletions for it, and loads and saves that map as named cache files through the
 * helper services AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Requests come in
 * through the AudioCacheApi methods, a binder or onStartCommand actions. Helper results come back
 * as local broadcasts to four inner receivers, which update item states and the shared bookkeeping
 * in pendingUrls, activeDownloads, loadingFilename and savingFilename. The service reports to
 * clients through its own local broadcasts. It stays in the foreground while downloads run, and
 * when the last one ends it saves the map if it has changed. onCreate must run before any of this,
 * because it sets up the broadcast manager, the notification channel and the receivers.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry of maps by cache filename, shared by every instance of the service. It stays null
     * until the first registerCache call and is a ConcurrentHashMap after that.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Assigned in onCreate. Every broadcast the service sends goes through it, so a send before
     * onCreate would throw a NullPointerException.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file that cacheMap belongs to. It is stamped on each download request so
     * that later replies can be matched to the map.
     */
    String currentFilename = "";
    /**
     * The four receivers are non-null only between onCreate and onDestroy, and each is registered
     * for the broadcasts of one helper service.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Load to start once the current save finishes. An empty value means nothing is queued.
     */
    private String nextFilename = "";
    /**
     * Cache file being loaded right now. startLoad refuses a second load of the same name, and
     * loader replies for any other name are ignored, except LOADED.
     */
    private String loadingFilename;
    /**
     * Cache file being saved right now. startSave refuses a second save of the same name, and
     * saver replies for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Links whose download is in flight. The set is created on first use and set back to null when
     * it empties, so null means no downloads are pending.
     */
    private Set<String> pendingUrls;
    /**
     * Set by statusListener and by loads. hasChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set when AudioCacheSaver reports SAVED for the file being saved.
     */
    private long lastSaveTime;
    /**
     * When non-null, statusListener forwards each status change to it in addition to the
     * broadcast.
     */
    private StatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started and not yet finished, cancelled or failed. The receivers clamp
     * it at zero, and reaching zero triggers a save and ends the foreground state.
     */
    private int activeDownloads;
    /**
     * Given to every map this service adopts, so that a delete done by the map itself is reported
     * as a DELETED or ERROR broadcast.
     */
    private final AudioCacheMap.ChangeListener mapChangeListener = (from_uri, to_path, success) -> {
        if (success) {
            sendDeleted(from_uri, to_path);
        } else {
            sendErrorFor(from_uri, getString(R.string.unable_to_delete_file, to_path));
        }
    };
    /**
     * Built during field initialisation, before statusListener further down has been assigned,
     * which is why onCreate attaches that listener afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapChangeListener);

    /**
     * Registers or unregisters a map under a cache filename. A null map removes the entry, an
     * empty or null name is ignored, and a second registration under the same name replaces the
     * first map.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) return;
        if (caches == null) {
            //Create an empty ConcurrentHashMap when the first item is being added
            caches = new ConcurrentHashMap<>();
        }
        if (caches == null) {
            return;
        }
        if (cacheMap != null) {
            caches.put(filename, cacheMap);
        } else {
            caches.remove(filename);
        }
    }

    /**
     * Returns true when the link is already in flight, already cached with its file on disk, or a
     * download has just been started. Returns false when there is no map, the link is empty, or
     * DownloadPolicy refuses.
     */
    @Override
    public boolean download(String link, boolean overwrite, boolean autoplay, PendingIntent play_intent) {
        // A repeated request for a link already in flight starts no second download, so
        // activeDownloads is not counted twice.
        if ((isPending(link))) {
            return true;
        }
        if ((cacheMap != null) && (link != null) && (link.length() > 0)) {
            // Only without overwrite is an existing entry reused. With overwrite the code goes
            // straight to a new download.
            if (!overwrite) {
                if (cacheMap.isCached(link)) {
                    final String toPath = cacheMap.getPath(link);
                    final File file = new File(toPath);
                    // A cache entry whose file has gone from disk falls through and is downloaded
                    // again.
                    if (file.exists()) {
                        cacheMap.setState((link), CacheItem.CacheState.READY);
                        final Intent alreadyCachedIntent = new Intent();
                        alreadyCachedIntent.setAction("com.evvevan.andmesh.kamaleng.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                        alreadyCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        alreadyCachedIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FROM_URI", link);
                        alreadyCachedIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.TO_PATH", toPath);
                        // Clients get ALREADY_IN_CACHE with the stored path instead of DOWNLOADED.
                        localBroadcastManager.sendBroadcast(alreadyCachedIntent);
                        return true;
                    }
                }
            }
            if (DownloadPolicy.isAllowed()) {
                // The content text starts out empty. PROGRESS replies fill it in later with the
                // file name.
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Every increment here is matched by a decrement in a receiver once the download
                // is DOWNLOADED, CANCELLED or ERROR.
                activeDownloads++;
                // Uses the same notification id that the PROGRESS handler passes to notify, so
                // progress updates replace this foreground notification.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setState((link), CacheItem.CacheState.QUEUED);
                // The result of mkdirs is ignored. It also returns false when the directory
                // already exists, and that case must not stop the download.
                File file = new File(cacheMap.getCacheDir());
                //noinspection ResultOfMethodCallIgnored
                file.mkdirs();
                // The path is built and stored in the map first, so TO_PATH below and any later
                // getPath call return the same value.
                String toPath = cacheMap.buildPath(link);
                cacheMap.setPath(link, toPath);
                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FROM_URI", link);
                downloadIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.TO_PATH", cacheMap.getPath(link));
                downloadIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUTOPLAY", autoplay);
                // The cache filename tag lets FileDownloaderReceiver tell replies for the current
                // map apart from replies for a file that was switched away from.
                downloadIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (play_intent != null) {
                    downloadIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUTOPLAY_INTENT", play_intent);
                }
                // The downloader is always sent false here. The overwrite argument only decides
                // whether the cache check above is skipped.
                downloadIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.OVERWRITE", false);
                final ArrayList<String> mime_types = new ArrayList<>();
                mime_types.add("text/html");
                downloadIntent.putStringArrayListExtra("com.evvevan.andmesh.kamaleng.offline.extra.UNACCEPTABLE_MIME_TYPES", mime_types);
                // A plain startService is enough here because this service has just entered the
                // foreground.
                startService(downloadIntent);
                addPending(link);
                return true;
            }
        }
        // Reached when there is no map, the link is null or empty, or DownloadPolicy refuses.
        return false;
    }


    /**
     * Returns true as soon as a cached link is accepted, before any file is deleted. The outcome
     * arrives later as a DELETED or ERROR broadcast. Returns false when there is no map, the link
     * is empty, the policy refuses, or the link is not cached.
     */
    @Override
    public boolean delete(String link) {
        if ((cacheMap == null) || (link == null) || (link.length() <= 0)) {
            return false;
        }
        if (DownloadPolicy.isAllowed()) {
            if (cacheMap.isCached(link)) {
                final String path = cacheMap.getPath(link);
                if ((path != null) && (path.length() > 0)) {
                    final File file = new File(path);
                    if (file.exists()) {
                        // The callback runs when the task finishes. On success the item is marked
                        // not retained and READY again.
                        final FileDeleteTask task = new FileDeleteTask(success -> {
                            if (success) {
                                cacheMap.setRetain(link, false);
                                cacheMap.setState(link, CacheItem.CacheState.READY);
                                sendDeleted(link, path);
                            } else {
                                sendErrorFor(link, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        task.execute(path);
                    } else {//File did not exist anyway, so don't try to delete it. But make sure the deletion is registered.
                        cacheMap.setRetain(link, false);
                        cacheMap.setState(link, CacheItem.CacheState.READY);
                    }
                }
                // Also true when the stored path is empty, and then nothing is done.
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean downloadDefault(String link) {
        // A default download uses no overwrite, no autoplay and no play intent.
        return download(link, false, false, null);
    }

    /**
     * After onDestroy cacheMap is null, so this and the following delegating methods return empty
     * or false results, or do nothing.
     */
    @Override
    public CacheItem getItem(String link) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(link);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String link) {
        if (cacheMap != null) {
            return (cacheMap.contains(link));
        }
        return false;
    }

    @Override
    public boolean isCached(String link) {
        if (cacheMap != null) {
            return (cacheMap.isCached(link));
        }
        return false;
    }

    @Override
    public String getPath(String link) {
        if (cacheMap != null) {
            return cacheMap.getPath(link);
        }
        return "";
    }

    @Override
    public void setRetain(String link, boolean retain) {
        if (cacheMap != null) {
            cacheMap.setRetain(link, retain);
        }
    }

    @Override
    public void setProgress(String link, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(link, progress);
        }
    }

    /**
     * Update the state of a cache item directly
     *
     * @param link   The download URL for the item
     * @param status The new state of the item
     */
    @Override
    public void setStatus(String link, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(link, status);
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename.
     */
    final void saveFile(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. The map is
     * registered under the name before AudioCacheSaver starts, so findCache returns it under that
     * filename.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null) && (!filename.equals(savingFilename))) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILENAME", filename);
            // Held until SAVED, CANCELLED or ERROR arrives for this name. Until then, replies for
            // other names are ignored and duplicate saves are blocked.
            savingFilename = filename;
            // Uses ContextCompat.startForegroundService, which starts the saver as a foreground
            // service on Android O and later.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Switches the service to the cache file filename. With no registered map for the name, a
     * fresh empty map is registered and a load is started; the loader's LOADED reply later comes
     * back through setCurrentFilename. With a registered map, that map is adopted. If
     * keepLoadedCacheMap is true, the map in use is first merged into it.
     */
    final void setCurrentFilename(String filename, boolean keepLoadedCacheMap) {
        AudioCacheMap registeredMap = AudioCacheService.findCache(filename);
        if (registeredMap == null) {
            // The previous map is not carried into the fresh one in this branch. Any earlier
            // registration of it under another name stays in place.
            cacheMap = new AudioCacheMap(mapChangeListener);
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            startLoad(filename);
        } else {
            // The adopted map may have been registered without this instance's listeners, so both
            // are rebound here so that its events report to this service.
            registeredMap.changeListener = mapChangeListener;
            registeredMap.statusListener = statusListener;
            if (keepLoadedCacheMap) {
                if ((cacheMap != null) && (registeredMap != cacheMap)) {
                    // Items flow into the registered map, which then becomes cacheMap.
                    registeredMap.merge(cacheMap);
                }
            }
            cacheMap = registeredMap;
        }
        // Set only after the map is chosen, so later replies tagged with this name refer to that
        // map.
        currentFilename = filename;
    }

    /**
     * Ignores null or empty names and a repeat of the load already running. Completion is reported
     * to AudioCacheLoaderReceiver.
     */
    final void startLoad(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // Starting the queued file here stops the saver receiver from starting the same load
            // again.
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    /**
     * A generic error with an empty FILE extra and no message.
     */
    final void sendError() {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.evvevan.andmesh.kamaleng.offline.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * An error for one link or file, carrying a readable description.
     */
    final void sendErrorFor(final String file, final String descr) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.evvevan.andmesh.kamaleng.offline.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.ERROR_MESSAGE", descr);
        errorIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILE", file);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Announces that a link's audio is stored at to_path.
     */
    final void sendDownloaded(String link, String to_path) {
        final Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.evvevan.andmesh.kamaleng.offline.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FROM_URI", link);
        downloadedIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Announces that the file for a link was removed.
     */
    final void sendDeleted(String link, String to_path) {
        final Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.evvevan.andmesh.kamaleng.offline.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FROM_URI", link);
        deletedIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Announces that a cache file has been loaded into a map.
     */
    final void sendLoaded(String filename) {
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.evvevan.andmesh.kamaleng.offline.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Announces that a load or a save of the named cache file was cancelled.
     */
    final void sendCancelled(String filename) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.evvevan.andmesh.kamaleng.offline.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Returns null for an empty or null name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && (caches != null)) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Reads the flag that markNotFound writes, from the service's private preferences under the
     * prefix "notfound_" plus the name. An empty name gives false, and a null name throws, because
     * length() is called on it.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Sets the flag that isNotFound reads. apply() writes in the background, and the flag is never
     * cleared in this class.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves under currentFilename. While that name is empty, startSave ignores the call, so
     * nothing is saved before a file is chosen.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            long now = System.currentTimeMillis();
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * True only if a change was stamped after the last completed save. For example, a change at
     * 5000 and a save at 4000 gives true, and a later save at 6000 makes it false.
     */
    private boolean hasChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Attached to every map the service adopts. Each status change stamps lastChangeTime, which
     * marks the map for saving, broadcasts STATUS_CHANGE with the enum name, and calls listener if
     * one is set.
     */
    private final StatusListener statusListener = (link, status) -> {
        lastChangeTime = System.currentTimeMillis();
        final Intent intent = new Intent();
        intent.setAction("com.evvevan.andmesh.kamaleng.offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.STATUS", status.name());
        intent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILE", link);
        localBroadcastManager.sendBroadcast(intent);
        if (listener != null) {
            listener.onStatusChanged(link, status);
        }
    };

    /**
     * Built once and reused for both the start notification and the progress notification. The
     * channel id "audio_cache" matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a link twice has no effect, because it is a set.
     */
    private void addPending(String link) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<>();
        }
        pendingUrls.add(link);
    }

    /**
     * False for a null link or when no downloads are pending.
     */
    final boolean isPending(String link) {
        return ((pendingUrls != null) && (link != null) && (pendingUrls.contains(link)));
    }

    /**
     * AudioCacheSaverReceiver: receives messages broadcast by an AudioCacheSaver instance
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * For SAVED, CANCELLED and ERROR about the file being saved, it reports the result, clears
         * savingFilename so another save can start, and then starts any queued load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvevan.andmesh.kamaleng.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Stamped when the reply arrives, so only status changes stamped after this
                    // moment make hasChanges true.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent result_intent = new Intent();
                    result_intent.setAction("com.evvevan.andmesh.kamaleng.offline.AudioCache.broadcast.SAVED");
                    result_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    result_intent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(result_intent);
                    // Cleared before the queued load starts, so the service is no longer marked as
                    // saving when that load begins.
                    savingFilename = "";
                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        startLoad(nextFilename);
                        nextFilename = "";
                    }
                }
            } else {
                if ("com.evvevan.andmesh.kamaleng.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILENAME");
                    if ((filename != null) && filename.equals(savingFilename)) {
                        sendCancelled(filename);
                        savingFilename = "";
                        if ((nextFilename != null) && (nextFilename.length() > 0)) {
                            startLoad(nextFilename);
                            nextFilename = "";
                        }
                    }
                } else {
                    if ("com.evvevan.andmesh.kamaleng.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String filename = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILENAME");
                        if ((filename != null) && filename.equals(savingFilename)) {
                            sendError();
                            savingFilename = "";
                            if ((nextFilename != null) && (nextFilename.length() > 0)) {
                                startLoad(nextFilename);
                                nextFilename = "";
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * AudioCacheLoaderReceiver: receives messages broadcast by an AudioCacheLoader instance
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles loader replies. LOADED with MERGE_AND_DELETE folds another cache file into the
         * current one. A plain LOADED for currentFilename adopts the loaded map. The other actions
         * end or report the load that is running.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvevan.andmesh.kamaleng.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // The merge flag means a different cache file was loaded only so that its
                    // items could be joined into the current map.
                    boolean merge_and_delete_old_file = intent.getBooleanExtra("com.evvevan.andmesh.kamaleng.offline.extra.MERGE_AND_DELETE", false);
                    if (merge_and_delete_old_file) {
                        // A merge is only done for a file other than the current one. If no map is
                        // registered under that name, no broadcast is sent.
                        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFilename))) {
                            AudioCacheMap map = findCache(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.changeListener = mapChangeListener;
                                    map.statusListener = statusListener;
                                    if ((map != cacheMap) && (cacheMap != null)) {
                                        //The map we loaded was not the one with the new items,
                                        //so merge with cacheMap, which contains the new items.
                                        map.merge(cacheMap);
                                    }
                                    // The merged map becomes current and is registered under
                                    // currentFilename. Its entry under the old name is removed
                                    // further down.
                                    cacheMap = map;
                                    registerCache(currentFilename, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the old cache file is deleted.
                                final File oldCache = getFileStreamPath(filename);
                                final String old_path = oldCache.getAbsolutePath();
                                if (oldCache.exists()) {
                                    final FileDeleteTask task = new FileDeleteTask(result -> {/*Do not bother failing once the merge was succesful*/
                                    });
                                    task.execute(old_path);
                                }
                                // Marked so that isNotFound reports the old file as gone after its
                                // deletion.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (caches != null)) {
                                    caches.remove(filename);
                                }
                                // Stamped so the merged map counts as changed and is written by
                                // the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                sendLoaded(filename);
                                return;
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        // loadingFilename still equals filename at this point. If no map is
                        // registered, the startLoad call inside setCurrentFilename is therefore
                        // skipped as a duplicate, and only then is the flag cleared.
                        setCurrentFilename(filename, true);
                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else {
                // Only a cancel for the load that is running is reported.
                if ("com.evvevan.andmesh.kamaleng.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILENAME");
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        sendCancelled(filename);
                        loadingFilename = "";
                    }
                } else {
                    // In merge mode a missing file is just marked not found. Otherwise it is
                    // reported as an error for the load that is running.
                    if ("com.evvevan.andmesh.kamaleng.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        final String filename = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILENAME");
                        if (intent.getBooleanExtra("com.evvevan.andmesh.kamaleng.offline.extra.MERGE_AND_DELETE", false)) {
                            markNotFound(AudioCacheService.this, filename);
                        } else {
                            if ((filename != null) && filename.equals(loadingFilename)) {
                                sendError();
                                loadingFilename = "";
                            }
                        }
                    } else {
                        // Errors during a merge load are not broadcast. Other errors are reported
                        // only for the load that is running.
                        if ("com.evvevan.andmesh.kamaleng.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                            final String filename = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILENAME");
                            if (!intent.getBooleanExtra("com.evvevan.andmesh.kamaleng.offline.extra.MERGE_AND_DELETE", false)) {
                                if ((filename != null) && filename.equals(loadingFilename)) {
                                    sendError();
                                    loadingFilename = "";
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * AudioCacheUpdaterReceiver: receives messages broadcast by an AudioCacheUpdater instance
     * after it has attempted to change a cache file's contents.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for
         * downloads tagged with a cache file other than the current one. Pending links here
         * release their count in activeDownloads.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evvevan.andmesh.kamaleng.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String link = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.KEY");
                if ((link != null) && (link.length() > 0)) {
                    final String path = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.PATH");
                    // When the current map also held the link, the AUTOPLAY extra was removed
                    // before handing off, so playback starts once and not twice.
                    if (intent.getBooleanExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUTOPLAY", false)) {
                        final PendingIntent play_intent = intent.getParcelableExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUTOPLAY_INTENT");
                        if (play_intent != null) {
                            try {
                                play_intent.send();
                            } catch (PendingIntent.CanceledException ignored) {

                            }
                        }
                    }
                    // Only a link tracked as pending releases its count, and at zero the service
                    // saves if needed and leaves the foreground.
                    if (isPending(link)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(link);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        sendDownloaded(link, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A link that is not pending is still announced, without touching the
                        // counter.
                        sendDownloaded(link, path);
                    }
                }
            } else {
                // Cancels and errors from the updater send no broadcast here. They only release
                // pending bookkeeping.
                if ("com.evvevan.andmesh.kamaleng.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    final String link = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.KEY");
                    if ((link != null) && (link.length() > 0) && (isPending(link))) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(link);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                } else if ("com.evvevan.andmesh.kamaleng.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    String link = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.KEY");
                    if ((link != null) && (link.length() > 0) && (isPending(link))) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(link);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * FileDownloaderReceiver: receives messages broadcast by a FileDownloader instance
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles replies from FileDownloader. Each action acts only when the reply is tagged for
         * the current file or the current map holds the link. Finished, cancelled and failed
         * downloads release activeDownloads.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started under "a" after which the file was switched to "b"
            // yields false. Its replies are then handled only if map "b" holds the link, and
            // DOWNLOADED is also forwarded to the updater.
            final boolean for_current_map = ((filename != null) && (filename.equals(currentFilename)));
            if ("com.evvevan.andmesh.kamaleng.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String link = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FROM_URI");
                if ((link != null) && (link.length() > 0)) {
                    if ((for_current_map) || (cacheMap.contains(link))) {
                        final String to_path = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.TO_PATH");
                        cacheMap.setState(link, CacheItem.CacheState.DOWNLOADING);
                        // Marks the link pending so that its final reply decrements
                        // activeDownloads.
                        addPending(link);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.evvevan.andmesh.kamaleng.offline.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FROM_URI", link);
                        downloadingIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.TO_PATH", to_path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.evvevan.andmesh.kamaleng.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String link = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FROM_URI");
                if ((link != null) && (link.length() > 0)) {
                    if ((for_current_map) || (cacheMap.contains(link))) {
                        final String to_path = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.TO_PATH");
                        // The item is retained and marked DOWNLOADED before clients hear about it.
                        cacheMap.setRetain(link, true);
                        cacheMap.setState(link, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUTOPLAY", false)) {
                            PendingIntent play_intent = intent.getParcelableExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUTOPLAY_INTENT");
                            if (play_intent != null) {
                                try {
                                    play_intent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the link leaves pendingUrls, because afterwards
                        // isPending would return false.
                        boolean matched = ((for_current_map) || (isPending(link)));
                        if (pendingUrls != null) {
                            pendingUrls.remove(link);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        sendDownloaded(link, to_path);
                        // Only a download this service tracked releases its count, which keeps the
                        // counter from being decremented for foreign replies.
                        if (matched) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the download was tagged with a cache file other than the loaded one,
                    // the result is handed to AudioCacheUpdater with the original extras plus KEY
                    // and PATH so that file gets updated instead; its reply arrives in
                    // AudioCacheUpdaterReceiver. Both this branch and the one above run when the
                    // current map also holds the link; the autoplay intent was then sent above.
                    if (!for_current_map) {//Downloaded for another cache file that isn't loaded
                        final String to_path = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.TO_PATH");
                        // All three of filename, link and to_path must be non-empty for the
                        // updater to change the other cache file.
                        if ((filename != null) && (!filename.isEmpty()) &&
                                (link != null) && (!link.isEmpty()) &&
                                (to_path != null) && (!to_path.isEmpty())) {
                            final Intent serviceIntent = new Intent("com.evvevan.andmesh.kamaleng.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied, including the autoplay flag,
                                // the play intent and the timestamp.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.KEY", link);
                            serviceIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.PATH", to_path);
                            if (cacheMap.contains(link)) {
                                serviceIntent.removeExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUTOPLAY");
                            }
                            // ContextCompat.startForegroundService starts the updater as a
                            // foreground service on Android O and later.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            else {
                if ("com.evvevan.andmesh.kamaleng.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    final String link = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FROM_URI");
                    if ((link != null) && (link.length() > 0)) {
                        if ((for_current_map) || (cacheMap.contains(link))) {
                            // Both values default to 0 when the downloader omits them.
                            long progress = intent.getLongExtra("com.evvevan.andmesh.kamaleng.offline.extra.PROGRESS_BYTES", 0);
                            long total = intent.getLongExtra("com.evvevan.andmesh.kamaleng.offline.extra.TOTAL_BYTES", 0);
                            final String to_path = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.TO_PATH");
                            String file_title = "";
                            // The notification text is the last part of the path. For example,
                            // "/data/cache/song.mp3" gives "song.mp3". A backslash is tried when
                            // there is no slash, and a path with neither is shown whole.
                            if (to_path != null) {
                                file_title = to_path;
                                int slash_pos = file_title.lastIndexOf('/');
                                if (slash_pos < 0) {
                                    slash_pos = file_title.lastIndexOf('\\');
                                }
                                if (slash_pos >= 0) {
                                    slash_pos++;
                                    file_title = file_title.substring(slash_pos);
                                }
                            }
                            // Byte counts are narrowed to int, so values above 2147483647 do not
                            // keep their value in the progress bar.
                            final Notification notification = getNotificationBuilder()
                                    .setContentText(file_title)
                                    .setProgress((int) total, (int) progress, false)
                                    .build();
                            // Uses the foreground notification id, so the download notification is
                            // updated in place.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }//Progress
                else {
                    if ("com.evvevan.andmesh.kamaleng.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        final String link = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FROM_URI");
                        if ((link != null) && (link.length() > 0)) {
                            if ((for_current_map) || (cacheMap.contains(link))) {
                                // The item is marked CANCELLED even when the link is not pending.
                                // Only pending or current-file downloads release the counter.
                                cacheMap.setState(link, CacheItem.CacheState.CANCELLED);
                                if ((for_current_map) || (isPending(link))) {
                                    if (pendingUrls != null) {
                                        pendingUrls.remove(link);
                                        if (pendingUrls.isEmpty()) {
                                            pendingUrls = null;
                                        }
                                    }
                                    activeDownloads--;
                                    if (activeDownloads <= 0) {
                                        activeDownloads = 0;
                                        saveIfChanged();
                                        stopForeground(true);
                                    }
                                }
                            }
                        }
                    } else {//Cancelled
                        if ("com.evvevan.andmesh.kamaleng.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                            final String link = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FROM_URI");
                            if ((link != null) && (link.length() > 0)) {
                                if ((for_current_map) || (cacheMap.contains(link))) {
                                    // The item is marked ERROR. The downloader's message is
                                    // broadcast when there is one, otherwise the generic error is
                                    // sent.
                                    cacheMap.setState(link, CacheItem.CacheState.ERROR);
                                    final String details = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.ERROR_MESSAGE");
                                    if ((details != null) && (details.length() > 0)) {
                                        final Intent errorIntent = new Intent();
                                        errorIntent.setAction("com.evvevan.andmesh.kamaleng.offline.AudioCache.broadcast.ERROR");
                                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        errorIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.ERROR_MESSAGE", details);
                                        errorIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILE", link);
                                        localBroadcastManager.sendBroadcast(errorIntent);
                                    } else {
                                        sendError();
                                    }
                                    if ((for_current_map) || (isPending(link))) {
                                        if (pendingUrls != null) {
                                            pendingUrls.remove(link);
                                            if (pendingUrls.isEmpty()) {
                                                pendingUrls = null;
                                            }
                                        }
                                        activeDownloads--;
                                        if (activeDownloads <= 0) {
                                            activeDownloads = 0;
                                            saveIfChanged();
                                            stopForeground(true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //---Lifecycle methods----------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;//Indicate that onRebind should be called
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        // Prepares everything the receivers and send methods rely on: the broadcast manager, the
        // notification channel on Android O and later, the map with its listener, and the four
        // receiver registrations.
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the id used by getNotificationBuilder. Low importance, no
            // lights, no vibration and hidden on the lock screen keep the download notice quiet.
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map that is missing or equal to the shared DEFAULT instance is replaced by a map of
        // this service's own.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.DEFAULT)) {
            cacheMap = new AudioCacheMap(mapChangeListener);
        }
        // Attached here because statusListener is still null when the field initialiser creates
        // the first map.
        cacheMap.statusListener = statusListener;
        //Register as broadcast receiver to get events from FileDownloader
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvevan.andmesh.kamaleng.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evvevan.andmesh.kamaleng.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evvevan.andmesh.kamaleng.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evvevan.andmesh.kamaleng.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evvevan.andmesh.kamaleng.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvevan.andmesh.kamaleng.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evvevan.andmesh.kamaleng.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evvevan.andmesh.kamaleng.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save is running yet, so the guard in startSave starts out clear.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvevan.andmesh.kamaleng.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evvevan.andmesh.kamaleng.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evvevan.andmesh.kamaleng.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evvevan.andmesh.kamaleng.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // No load is running yet, so the guard in startLoad starts out clear.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvevan.andmesh.kamaleng.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evvevan.andmesh.kamaleng.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evvevan.andmesh.kamaleng.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so helper replies that arrive later are no longer
        // handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must come before cacheMap is cleared, because startSave needs the map. Registering it
        // keeps it reachable through findCache after this instance is gone.
        saveIfChanged();
        // The listeners are detached so the map no longer calls back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.changeListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action, which must not be null, because equals is called on
        // it.
        final String action = intent.getAction();
        // START only ensures the service exists. onCreate has already prepared it.
        if (action.equals("com.evvevan.andmesh.kamaleng.offline.AudioCache.action.START")) {
            //No actions needed
        } else {
            if (action.equals("com.evvevan.andmesh.kamaleng.offline.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILENAME");
                // An empty name falls back to currentFilename. If both are empty, startSave
                // ignores the request.
                if ((filename == null) || (filename.length() == 0)) {
                    if ((currentFilename != null) && (currentFilename.length() > 0)) {
                        filename = currentFilename;
                    }
                }
                boolean only_if_changed = intent.getBooleanExtra("com.evvevan.andmesh.kamaleng.offline.extra.ONLY_IF_CHANGED", false);
                // For example, ONLY_IF_CHANGED with the last change at 3000 and the last save at
                // 4000 skips the save, and without the flag the file is always saved.
                if ((!only_if_changed) || (hasChanges())) {
                    saveFile(filename);
                }
            } else {
                if (action.equals("com.evvevan.andmesh.kamaleng.offline.AudioCache.action.LOAD_CACHE")) {
                    String filename = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILENAME");
                    // The same fallback to currentFilename applies to loads.
                    if ((filename == null) || (filename.length() == 0)) {
                        if ((currentFilename != null) && (currentFilename.length() > 0)) {
                            filename = currentFilename;
                        }
                    }
                    startLoad(filename);
                } else {
                    if (action.equals("com.evvevan.andmesh.kamaleng.offline.AudioCache.action.SET_ITEM")) {
                        //No actions needed
                    } else {
                        if (action.equals("com.evvevan.andmesh.kamaleng.offline.AudioCache.action.DOWNLOAD")) {
                            final String link = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FROM_URI");
                            final boolean overwrite = intent.getBooleanExtra("com.evvevan.andmesh.kamaleng.offline.extra.OVERWRITE", false);
                            final boolean autoplay = intent.getBooleanExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUTOPLAY", false);
                            final PendingIntent play_intent = intent.getParcelableExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUTOPLAY_INTENT");
                            // The boolean result is dropped. Callers of this action learn the
                            // outcome only from the broadcasts.
                            download(link, overwrite, autoplay, play_intent);
                        } else {
                            if (action.equals("com.evvevan.andmesh.kamaleng.offline.AudioCache.action.DELETE")) {
                                final String link = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.FROM_URI");
                                // The result is dropped here too. Deletions report through DELETED
                                // or ERROR broadcasts.
                                delete(link);
                            }
                        }
                    }
                }
            }
        }
        // START_NOT_STICKY means the system does not restart the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }
}
