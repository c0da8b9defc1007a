/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences under
 * "STATUS", so the static helpers can report progress to other components. A load reads a file
 * through Playlist.PlaylistLoader, rejects it as stale past a maximum age, and publishes it as the
 * static current playlist. An expand builds a new playlist from the current one plus tracks taken
 * from string-array resources, and can then save it; a save writes the current playlist to a
 * private file. Cancel intents act early in onStartCommand, and every outcome is sent as a local
 * broadcast.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio544824_PlaylistManager extends IntentService {

    /**
     * Action names share one prefix, which getActionPrefix exposes to callers.
     */
    private static final String ACTION_PREFIX = "com.evvevan.andmesh.kamaleng.offline.Audio544824.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Drops the trailing dot of the prefix, so "...PlaylistManager." becomes the preferences file
     * name "...PlaylistManager".
     */
    private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /**
     * Receivers match broadcasts with these names and read the extras below for the filename,
     * playlist id or status.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // extras use a prefix without the "Audio544824" part
    private static final String EXTRA_PREFIX = "com.evvevan.andmesh.kamaleng.offline.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives each short-lived service instance; loads and expands set
     * it, while expand and save read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The builder and loader are kept in fields and are volatile so that a cancel request on the
     * main thread can reach the task that is running.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates an intent that starts this service to load an existing playlist from
     * the given file. If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent start this service, and it queues behind any
        // task already running.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio544824_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist; without this extra the
        // handler would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works even when no service
     * instance exists. It returns UNKNOWN when nothing has been stored, and valueOf throws if the
     * stored text matches no constant.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(android.content.ContextWrapper context) {
        PlaylistStatus st = getStatus(context);
        return st == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus st = getStatus(context);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus st = getStatus(context);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the loaded playlist, or null when it is stale, missing, unreadable or cancelled. For
     * the first three cases the matching status is set here; a cancelled or errored loader leaves
     * the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long millis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled()
                        && playlistLoader.state != Playlist.PlaylistLoader.LoaderState.ERROR) {
                    // playlist loaded successfully
                    long ageMillisecs = millis - playlistLoader.timestamp;
                    // With maxAge 86,400,000 (one day) and a file written 90,000,000 ms ago, age
                    // exceeds max, so the result is STALE. A negative age, meaning a timestamp in
                    // the future, is also treated as stale.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a loader that writes it to a private app file, and the status ends as
     * SAVED or ERROR_SAVING, each with its own broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field, so onStartCommand's cancel can still mark it, although
        // onDestroy skips it while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
                DataOutputStream os = null;
                try {
                    os = new DataOutputStream(new BufferedOutputStream(
                            openFileOutput(filename, MODE_PRIVATE)));
                    playlistLoader.write(os);
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.DONE;
                } catch (IOException ioe) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.ERROR;
                    throw ioe;
                } finally {
                    // Flush pushes buffered bytes to the file before close; an IOException here
                    // replaces any exception from the write and reaches the outer handler.
                    if (os != null) {
                        try {
                            os.flush();
                            os.close();
                        } catch (IOException ioe1) {
                            throw ioe1;
                        }
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell, for example, CANCELLED_LOADING from
     * ERROR_LOADING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    public Audio544824_PlaylistManager() {
        super("Audio544824_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must exist before
        // onHandleIntent runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while an earlier
     * task is still running instead of waiting in the queue. The cancel intent is still passed to
     * super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (ACTION_CANCEL.equals(action)) {
                    cancelled = true;
                    if (playlistLoader != null)
                        playlistLoader.state = Playlist.PlaylistLoader
                                    .LoaderState.CANCELLED;
                    if (playlistExpander != null)
                        playlistExpander.cancel();
                    // Stopping the service leads to onDestroy, which cancels any loader or builder
                    // still pending or running.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Do not attempt to cancel the loader if the status is PlaylistStatus.SAVING
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING ||
                    playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.PlaylistBuilder.BuildState.PENDING ||
                    playlistExpander.state == Playlist.PlaylistBuilder.BuildState.RUNNING) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is set before any check, so getStatus reports LOADING even for a
                // request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A load counts only if no cancel was seen through the flag, the loader or a
                    // leftover expander; otherwise it ends as CANCELLED_LOADING.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            // playlist loaded successfully
                            if (playlist != null) {
                                Intent oIntent = new Intent();
                                oIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                oIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so receivers
                                // calling getCurrentPlaylist already see it.
                                currentPlaylist = playlist;
                                oIntent.putExtra(EXTRA_FILENAME, filename);
                                oIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(oIntent);
                            }
                        } else {
                            // The status extra explains the failure: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING if the loader failed without throwing.
                            Intent oIntent = new Intent();
                            oIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            oIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            oIntent.putExtra(EXTRA_STATUS, status.name());
                            oIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(oIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist that is already loaded; without one it fails with
                // ERROR_EXPANDING and an error broadcast with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // get parameters
                    Playlist newPlaylist = null;
                    // A missing resource extra gives 0, which getStringArray cannot resolve.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int tracktypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The filename must be non-empty and the flag set; a null filename passes this
                    // check, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts with the old id and name, then gets the other
                            // metadata copied over, so the new playlist keeps the same identity
                            // with more tracks.
                            playlistExpander = new Playlist
                                    .PlaylistBuilder(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] tracktypes = resources.getStringArray(tracktypesResourceId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.dateCreated = playlist.dateCreated;
                                playlistExpander.dateModified = playlist.dateModified;
                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, tracktypes).build();
                            }
                        }
                    }

                    // Cancellation wins even when a playlist was built, so a cancelled expand
                    // never replaces the current playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist changes and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // playlist expanded successfully
                        if (newPlaylist != null) {
                            Intent oIntent = new Intent();
                            oIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            oIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            oIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(oIntent);
                        }
                        // The save runs within the same request, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist, or a missing filename, ends in ERROR_SAVING and an
                // error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

}
