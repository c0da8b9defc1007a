/*
 * Runs one MediaPlayer for the current playlist on the main thread. It is driven three ways: start
 * intents with the PLAY, PAUSE, STOP, PREV and NEXT actions, direct calls through its LocalBinder,
 * and static callbacks from the playlist manager that hand over loaded playlists. Each play
 * releases the old player, picks a source (an asset, a file cached by the bound AudioCacheService,
 * or the URI as a stream) and prepares it asynchronously. onPrepared starts playback, and
 * onCompletion asks the playlist for the next index. Every state change is copied into the
 * playlist and broadcast locally, so screens can follow along without holding the service.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service: plays the tracks of one playlist with a MediaPlayer (an asset, a file the
 * audio cache downloaded, or a streamed URL), advances on completion by the repeat and shuffle
 * modes, and broadcasts its state, text, position and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused count as
     * prepared for position, duration and seeking.
     */
    public enum PlayerState {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_PREFIX = "com.evvevan.andmesh.kamaleng.offline.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String BROADCAST_PREFIX = "com.evvevan.andmesh.kamaleng.offline.broadcast.";
    private static final String EXTRA_PREFIX = "com.evvevan.andmesh.kamaleng.offline.extra.";

    /**
     * The running service, for the playlist manager's static calls.
     */
    private static AudioService instance;

    /**
     * Sent as PLAYER_TYPE with every STATE_CHANGED broadcast, so receivers can tell players apart.
     */
    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * When set, a playlist handed over by setPlaylist starts playing its current track.
     */
    private boolean autoStart;
    /**
     * A play request for a playlist this service does not hold yet, kept until it is loaded.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Null until the binding made in onCreate connects, and null again after a disconnect; play
     * then streams remote tracks.
     */
    private AudioCacheApi audioCache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is this process's LocalBinder and that the service it
            // refers to implements AudioCacheApi.
            audioCache = (AudioCacheApi) ((LocalBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    static void onPlaylistLoaded(Playlist loaded) {
        takePlaylist(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        takePlaylist(expanded);
    }

    /**
     * Called from the playlist manager's worker thread; the service takes the playlist on the main
     * thread when it holds, or waits for, the same playlist.
     */
    private static void takePlaylist(final Playlist newPlaylist) {
        if (newPlaylist == null) return;
        // Posted to the main looper, so the playlist fields change on the playback thread. The
        // service may be gone by the time this runs, hence the null check.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null) return;
                // A waiting play request comes first. The saved index is read and the request
                // cleared before play, so a second delivery of the same playlist does not restart
                // the track.
                if (newPlaylist.id != null && newPlaylist.id.equals(service.pendingPlaylistId)) {
                    service.playlist = newPlaylist;
                    int index = service.pendingTrackIndex;
                    service.pendingPlaylistId = null;
                    service.pendingTrackIndex = -1;
                    service.play(index);
                } else if (newPlaylist.isSamePlaylist(service.playlist)) {
                    // Otherwise a new copy of the playlist in use replaces it without stopping
                    // playback. The current track is looked up by value, so if its fields changed
                    // it is not found and the new playlist keeps its own index.
                    int index = service.currentItem != null ? newPlaylist.items.indexOf(service.currentItem) : -1;
                    if (index != -1) newPlaylist.setCurrentIndex(index);
                    service.playlist = newPlaylist;
                }
            }
        });
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public boolean isStreaming() {
        // Reports false once stopped, even though the streaming flag keeps its last value until
        // the next play.
        return streaming && state != PlayerState.Stopped;
    }

    public int getCurrentPosition() {
        // Returns -1 while stopped or preparing.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            Intent intent = broadcast("POSITION_CHANGED");
            // The broadcast carries the requested position, not the one the player actually lands
            // on.
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Nothing starts unless autoStart is set and the current index is valid; a null playlist
        // is simply stored.
        if (autoStart && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, or its URI when it has none; "" when there is no track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) return "";
        if (currentItem.title != null && currentItem.title.length() > 0) return currentItem.title;
        return currentItem.uri != null ? currentItem.uri : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static reference lets takePlaylist reach the service; onDestroy clears it only if it
        // still points at this instance.
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE creates the cache service if needed; the binding is released in
        // onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        release();
        unbindService(cacheConnection);
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder holding this service.
        return new LocalBinder<>(this);
    }

    /**
     * PLAY plays TRACK_INDEX (or resumes the paused track); a PLAYLIST_ID this service does not
     * hold first sends the PLAYLIST_LOAD_INTENT and plays once that playlist arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // The load path needs both the id and the load intent, and an id that differs from the
            // held playlist's. Playback then happens later, in takePlaylist.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent ends the wait, so a later delivery of that playlist
                    // is not taken as this request.
                    pendingPlaylistId = null;
                }
            } else if (state == PlayerState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
                player.start();
                setState(PlayerState.Playing);
            } else if (playlist != null) {
                // Without an index the playlist's current one is used, raised to 0 when it is
                // negative.
                play(index == -1 ? Math.max(0, playlist.getCurrentIndex()) : index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (isPlaying()) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // The index returned goes to play, which ignores any index outside the playlist, such
            // as -1.
            if (playlist != null) play(playlist.previous());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) play(playlist.next(Playlist.AdvanceTrigger.MANUAL));
        }
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Nothing is played for an index outside the playlist.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        // The old player is released before the index changes, so its callbacks cannot fire for
        // the new track.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // An asset URI is relative to the playlist's folder when it has one: folder
                // "music" and URI "a.mp3" open "music/a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The finally block closes the descriptor even when setDataSource throws.
                    fd.close();
                }
            } else if (audioCache != null && audioCache.isCached(currentItem.uri)
                    && new File(audioCache.getPath(currentItem.uri)).exists()) {
                player.setDataSource(audioCache.getPath(currentItem.uri));
            } else {
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
            // State and broadcasts go out before prepareAsync, so listeners see Preparing and the
            // new track before onPrepared reports Playing.
            setState(PlayerState.Preparing);
            localBroadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
            sendNowPlayingText();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            sendError("Unable to play " + getNowPlayingText() + " (" + (e.getMessage() != null ? e.getMessage() : e.toString()) + ")");
        }
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
        sendNowPlayingText();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * A finished track moves on by the repeat mode; at the end with repeat OFF playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_FINISHED lets the playlist apply its repeat mode; without a playlist the track
        // counts as the last one.
        int next = playlist != null ? playlist.next(Playlist.AdvanceTrigger.TRACK_FINISHED) : -1;
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        sendError("Unable to play " + getNowPlayingText() + " (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void sendError(String message) {
        // The player is released and the state set to Stopped before ERROR is sent.
        release();
        setState(PlayerState.Stopped);
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The playlist keeps its own copy of the state, so code holding only the playlist can read
        // it.
        if (playlist != null) playlist.playerState = newState;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        localBroadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
