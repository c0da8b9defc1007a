/*
 * Runs a screen that lists a fixed set of audio tracks and plays them through a bound playback
 * service, keeping a bound cache service's download state in step with the list. The playlist
 * comes from one of two places. When it is expandable, a playlist manager service loads, expands
 * and saves it, and reports back through local broadcasts. Otherwise it is built directly from
 * four parallel resource arrays. On connect and on each loaded or expanded broadcast, the UI
 * playlist and the service playlist are reconciled, while shuffle and repeat modes come from
 * shared preferences and are pushed into both. onStart binds both services and registers the
 * receivers; onStop saves, cancels the cache sync and releases all of them in turn.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles clicks on the player controls itself and serves as the adapter's listener for item taps
 * and long-press context menus, so every user action reaches one of the handlers below.
 */
public class Audio544824 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
	 * passing the fixed key "material".
	 */
	private static AndromoActivity.ReachabilityChecker reachability =
			new AndromoActivity.ReachabilityChecker();
	/**
	 * Stays -1 until onCreate fills it from NowPlayingLabels; the share actions use it to pick a
	 * fallback label when a track gives no description.
	 */
	int defaultLabelIndex = -1;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
	 */
	private boolean configRetained;
	private int displayRotation = -1;
	/**
	 * Last non-negative toolbar swatch colour, which onToolbarSwatchReady also applies to the
	 * music control panel.
	 */
	private int toolbarColor;
	/**
	 * Chooses the playlist source: true means the playlist manager service loads, expands and
	 * saves it; false means onCreate builds it directly from resources. Survives recreation
	 * through the saved state.
	 */
	private boolean playlistExpandable;
	// Menu item properties
	private boolean needRefresh;
	/**
	 * Records a request for the refresh spinner made before the menu existed, so
	 * onCreateOptionsMenu can replay it once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;
	// List tracks
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Fields that feed the track info dialog (id 2); they are written before showDialog(2) and
	 * saved in onSaveInstanceState so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is shown; non-null means a
	 * fetch is pending, and it is saved as a parcelable so the fetch can resume after recreation.
	 */
	AudioItem pendingItem;
	boolean showingTrackInfo;
	/**
	 * The running track or stream info fetch; cancelled when the progress dialog is cancelled or
	 * the activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the last live stream whose stats came back as the empty sentinel; isNewHtml returns
	 * false for it so the stats query is not repeated. Saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	// Player controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; other handlers
	 * compare it with the no_track string before overwriting.
	 */
	private String statusText;
	// Audio cache service
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Created on each cache service connection and cancelled in onStop.
	 */
	private Audio544824.CacheSyncTask cacheSyncTask;
	// Media player service
	private AudioService audioService;
	/**
	 * Together with pendingTrackIndex, this carries a set-as-sound request across the permission
	 * dialog and the system settings screen. -1 means nothing is pending; the values 1, 2 and 3
	 * are the context menu groups for ringtone, notification and alarm.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences in onStart; the service calls in this class pass the literal
	 * player type 0 instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Together with autoPlayTrackIndex, this asks for playback to start once both the playlist and
	 * the service are available. Whichever of the service connection or refreshPlaylistView gets
	 * there first consumes the request and clears it.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrackIndex = -1;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Placeholder tints that applyThemeColors replaces once the toolbar theme or swatch colour is
	 * known.
	 */
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;
	/**
	 * serviceBindRequested blocks a second bindService call between the request and the connection
	 * callback; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private SetRingtoneReceiver setRingtoneReceiver;
	// Context menu properties
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private AudioServiceReceiver audioServiceReceiver;
	// Blinking time control
	private boolean timeVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity, which is where the dialogs are swapped.
	 */
	private final Handler handler = new Handler();
	/**
	 * When the cache service connects, it is pointed at the shared cache file, this screen's own
	 * cache file is merged in if one exists, and then a CacheSyncTask is started to reconcile the
	 * list with the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder l = (LocalBinder) service;
			audioCacheService = (AudioCacheService) l.serviceRef.get();
			cacheBound = true;
			// Register the playlist cache map
			if ("audio_cache.dat".length() > 0) {
				if (audioCacheService.cacheMap != null) {
					// When the service already holds a map under another non-empty name, that map
					// is registered and saved under its old name before switching, so its entries
					// are not lost. With no current name it switches with the flag true; with no
					// map at all it switches with the flag false.
					if (!"audio_cache.dat".equals(audioCacheService.currentFilename)) {
						if (audioCacheService.currentFilename == null
								|| audioCacheService.currentFilename.length() <= 0) {
							audioCacheService.setCurrentFilename("audio_cache.dat", true);
						} else {
							// Store the cache map under its current filename before switching
							AudioCacheService.registerCache(audioCacheService.currentFilename, audioCacheService.cacheMap);
							audioCacheService.saveFile(audioCacheService.currentFilename);
							audioCacheService.setCurrentFilename("audio_cache.dat", false);
						}
					}
				} else {
					audioCacheService.setCurrentFilename("audio_cache.dat", false);
				}
			}
			// Merge this activity's cache data into the shared cache
			// The per-activity cache file is merged only if it exists and is not already the
			// service's current file.
			if ("Audio544824_cache.dat".length() > 0
					&& !AudioCacheService.isNotFound(audioCacheService, "Audio544824_cache.dat")
					&& !"Audio544824_cache.dat".equals(audioCacheService.currentFilename)) {
				Intent i = new Intent(audioCacheService, AudioCacheLoader.class);
				i.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FILENAME", "Audio544824_cache.dat");
				i.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(i);
			}
			// The task reads audioCacheService, so it can only start after this assignment; the
			// activity field must be set before execute because doInBackground reads it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio544824.this;
			cacheSyncTask.execute();
		}

		// Drops only the bound flag and the receiver reference; onStart rebinds and registers a
		// new receiver when it finds these cleared.
		@Override public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheReceiver = null;
		}
	};
	/**
	 * Each run flips the current time view between visible and invisible, so repeated runs make it
	 * blink; startBlinking schedules it and stopProgressUpdates removes it.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}

		}
	});
	/**
	 * Once the playback service connects, the player UI is refreshed, the service and UI playlists
	 * are reconciled, any pending autoplay runs, and the shuffle and repeat indicators are redrawn
	 * from preferences.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName name,
						IBinder service) {
			LocalBinder l = (LocalBinder) service;
			audioService = (AudioService) l.serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();

			// A service paused on this playlist makes the elapsed time blink as soon as the screen
			// attaches.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				// With an empty or missing service playlist, the service gets the UI playlist.
				// With the same logical playlist, the UI adopts the service's instance, so its
				// current index and player state show in the list.
				if (pl == null || pl.size() == 0) {
					// Give the service the playlist shown in the UI
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(pl)) {
					// Show the playlist the service is already playing
					playlist = pl;
					audioService.playerType = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(pl);
				}
				// Manage autoplay
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Polls the service once a second while it is playing. A position of -1 shows "0:00".
	 * Rescheduling stops as soon as isPlaying turns false; Playing broadcasts and refreshPlayerUi
	 * start it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override public final void run() {
			if (audioService != null && seekBar != null) {
				final int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				// Repeat while playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}

		}
	};

	// Get a human-readable description of a Playlist audio item; empty when it has no title or uri
    private String describeTrack(AudioItem item) {
        String subTitle = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;
                // Builds "title (album, artist, year)" from whichever parts are non-empty. For
                // example, title "Song", no album, artist "Band" and year "1999" give "Song (Band,
                // 1999)". A remote item then gets its URI appended after a space, and an item with
                // no title falls back to its URI alone.
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += itemAlbum;
                        if (hasArtist) {
                            itemTitle += ", " + itemArtist;
							if (hasYear) itemTitle += ", " + itemYear;
                        } else {
							if (hasYear) itemTitle += ", " + itemYear;
                        }
                    } else {
                        if (hasArtist) {
                            itemTitle += itemArtist;
							if (hasYear) itemTitle += ", " + itemYear;
                        } else {
							if (hasYear) itemTitle += itemYear;
                        }
                    }
                    subTitle = itemTitle + ")";
                } else {
                    subTitle = itemTitle;
                }
                String uri = item.uri;
                if (item.isRemote()) {
                    if (subTitle.length() > 0) subTitle += " ";
                    subTitle += uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) subTitle = uri;
            }
        }
        return subTitle.length() > 0 ? getString(R.string.listening_to, subTitle) : "";
    }

	/**
	 * Stores the request as pending first, because the dialog callbacks and
	 * onRequestPermissionsResult read it back from the fields rather than from the arguments.
	 */
	private void requestSoundPermission(final int requestType, final int index) {
		pendingRequestType = requestType;
		pendingTrackIndex = index;
		int permissionCheck;
		permissionCheck = ContextCompat.checkSelfPermission(
						this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the request type (1, 2 or 3), so
								// onRequestPermissionsResult can tell which sound to set when the
								// answer arrives.
								ActivityCompat.requestPermissions(Audio544824.this,
												new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(Audio544824.this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestType);
			}
		} else {
			// Permission has already been granted
			int t;
			// Maps the request type to the RingtoneManager sound type that getSoundTypeName
			// expects: 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4).
			// Any other type sets nothing, and the pending fields are still cleared.
			switch (requestType) {
				case 1:
					t = 1;
					setAsSound(index, t);
					break;
				case 2:
					t = 2;
					setAsSound(index, t);
					break;
				case 3:
					t = 4;
					setAsSound(index, t);
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The manager answers with a local broadcast: PLAYLIST_LOADED hands over the playlist, and
	 * PLAYLIST_NOT_LOADED makes the receiver fall back to expandPlaylist. The age limit is sent as
	 * an extra with the load request.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Start playlist manager to load the saved playlist
		Intent i = new Intent("com.evvevan.andmesh.kamaleng.offline.Audio544824.PlaylistManager.action.LOAD", null, this,
				Audio544824_PlaylistManager.class);
		i.putExtra("com.evvevan.andmesh.kamaleng.offline.PlaylistManager.extra.FILENAME", "Audio544824_playlist.json");
		i.putExtra("com.evvevan.andmesh.kamaleng.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	/**
	 * Called from the stream stats listener. The dialog swap is posted to the handler, so the
	 * progress dialog is removed and the info dialog is shown on the activity's thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStats stats) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutCast = "";
					// The empty sentinel is compared by identity. For any other stats, the dialog
					// shows the status and listener counts, and the server title goes under the
					// item title after a blank line; for example, "Radio" and "Hits" become
					// "Radio", an empty line, then "Hits".
					if (stats != null && stats != StreamStats.empty()) {
						String eol = System.getProperty("line.separator");
						if (stats.getServerTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol
											+ stats.getServerTitle();
						} else {
							trackInfoTitle = item.title;
						}
						shoutCast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ eol + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
								+ eol + getString(R.string.metadata_peak_listeners, stats.peakListeners)
								+ eol + getString(R.string.metadata_max_listeners, stats.maxListeners)
								+ eol + getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutCast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// Remembers a stream that returned no stats, so the next info request for the
					// same URI skips the query and shows the plain info at once.
					if (stats == StreamStats.empty() && isNewHtml(item.uri)) lastBadHtml = item.uri;
				}
			});
		}
	}

	/**
	 * Tints the shuffle button with the active colour in SHUFFLE mode and with the inactive colour
	 * otherwise, so the button shows whether shuffle is on.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					color = activeIconColor;
					btn.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the UI playlist and to the service's playlist, redraws the indicator,
	 * stores the mode under "PLAYLIST_MODE" and shows the toast when the text is non-empty. Menu
	 * callers pass null to skip the toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean generate = true;
				if (playlist != null) {
					Playlist uiList = playlist;
					// Reuse the UI shuffle order when it fits the service playlist
					if (uiList != null && uiList.shuffleOrder != null
							&& (servicePlaylist.items == null || servicePlaylist.items.size() == 0
							|| uiList.shuffleOrder.size() == servicePlaylist.items.size())) {
						generate = false;
						servicePlaylist.shuffleOrder =
								new ArrayList<>(uiList.shuffleOrder);
					}
				}
				if (generate) servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null) {
			if (toastText.length() > 0) {
				showToast(toastText);
			}
		}
	}

	/**
	 * OFF shows the repeat icon in the inactive tint, ONE_TRACK shows the repeat-one icon in the
	 * active tint, and ALL_TRACKS shows the repeat icon in the active tint; the last SRC_IN filter
	 * set is the one that takes effect.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					view.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeIconColor;
					view.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					color = activeIconColor;
					view.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on the UI playlist, redraws the indicator, stores the mode
	 * under "REPEAT_MODE" and shows the toast only for a non-empty text.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null) {
			if (toastText.length() > 0) {
				showToast(toastText);
			}
		}
	}

	private void showConfirmDialog(String title, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
		// Both buttons share one click listener, which tells them apart by the which argument;
		// dismissing the dialog with back goes to the cancel listener instead.
		b.setMessage(title).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause is shown only while the service is playing this screen's playlist; in every other case
	 * play is shown. The buttons are looked up lazily because onStop and onCreate may leave the
	 * fields unset.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean visible = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (!visible) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The name is treated as a filesystem path. The check reports false while the cache service is
	 * unbound, even if the file exists.
	 */
	private boolean cachedFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(filename).exists();
	}

	/**
	 * Returns false for null and for the URI stored in lastBadHtml, so a stats query runs only for
	 * live streams that have not already come back empty.
	 */
	private boolean isNewHtml(String url) {
		boolean r = false;
		if (url != null) {
			if (!url.equals(lastBadHtml)) r = true;
		}
		return r;
	}

	/**
	 * After confirmation, opens the system write-settings screen for this package with request
	 * code 50. onActivityResult then resumes with requestSoundPermission if the permission was
	 * granted, and clears the pending request otherwise.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int index) {
		pendingRequestType = requestType;
		pendingTrackIndex = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evvevan.andmesh.kamaleng.offline"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Reconciles a freshly loaded playlist with the one in the service, then hands the loaded
	 * playlist to the service. If the service holds a different logical playlist, the method
	 * returns and leaves it untouched. If the service has no playlist, loaded is simply set on it.
	 */
	private void syncWithServicePlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validateState();
				Playlist current = playlist;
				boolean same = true;
				// same stays true when the UI field is the very instance the service holds;
				// otherwise every listed field must match. A null UI playlist fails the instanceof
				// test and counts as different.
				if (current != servicePlaylist) {
					if (current instanceof Playlist) {
						if (!ObjectEquality.equal(servicePlaylist.title, current.title)
								|| !ObjectEquality.equal(servicePlaylist.id, current.id)
								|| !ObjectEquality.equal(servicePlaylist.ownerClassName, current.ownerClassName)
								|| !ObjectEquality.equal(servicePlaylist.folder, current.folder)
								|| !ObjectEquality.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								|| !ObjectEquality.equal(servicePlaylist.expandMode, current.expandMode)
								|| !ObjectEquality.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !ObjectEquality.equal(servicePlaylist.timestamp, current.timestamp)
								|| !ObjectEquality.equal(servicePlaylist.items, current.items)
								|| !ObjectEquality.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							same = false;
						}
					} else {
						same = false;
					}
				}
				if (!same) {
					if (!servicePlaylist.isSamePlaylist(loaded)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// Find the service's current item in the loaded playlist
						AudioItem item = audioService.getCurrentItem();
						index = -1;
						if (item != null) {
							if (loaded.items != null) {
								int count = loaded.items.size();
								for (int j = 0; j < count; j++) {
									if (item.equals(loaded.items.get(j))) {
										index = j;
										break;
									}
								}
							}
							if (index == -1) {
								String url = item.uri;
								if (loaded.items != null && url != null) {
									int count = loaded.items.size();
									for (int j = 0; j < count; j++) {
										if (url.equalsIgnoreCase(loaded.items.get(j).uri)) {
											index = j;
											break;
										}
									}
								}
							}
						}
					}
					// When nothing matched, index is -1 and fails this check, so loaded keeps its
					// own current index.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// Copies the service's live player state into loaded before the swap, so the list
				// shows the right playing or paused marker.
				loaded.playerState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.playerType = 0;
		}
	}

	private void showToast(String toastText) {
		if (toastText != null) {
			if (toastText.length() > 0) {
				if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	/**
	 * A value of -1 means the active colour is read from the toolbar_theme attribute, and if that
	 * attribute is missing the previous colour is kept. The inactive colour is derived from the
	 * active one through the same theme, or equals it when there is no theme. Shuffle and repeat
	 * start in the inactive tint until their indicators are redrawn.
	 */
	private void applyThemeColors(int toolbarActiveIconColor) {
		// Set the active icon color from the toolbar theme, then derive the inactive color.
		if (toolbarActiveIconColor == -1) {
			int resToolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (resToolbarTheme != 0) {
				toolbarActiveIconColor = ThemeAttrs.getIconColor(ThemeAttrs.getThemedContext(this, resToolbarTheme));
				activeIconColor = toolbarActiveIconColor;
			}
		} else {
			activeIconColor = toolbarActiveIconColor;
		}

		inactiveIconColor = activeIconColor;
		int resToolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (resToolbarTheme != 0) {
			inactiveIconColor = ThemeAttrs.getInactiveIconColor(ThemeAttrs.getThemedContext(this, resToolbarTheme),
					Audio544824.this.activeIconColor);
		}

		ImageView imageView;
		TextView textView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(activeIconColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(activeIconColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(activeIconColor);
	}

	/**
	 * The checks run in order: external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream, and a ringtone needs telephony. The first failure shows a
	 * long toast and stops. Otherwise SetRingtoneService does the work, and SetRingtoneReceiver
	 * reports the outcome.
	 */
	private void setAsSound(int index, int type) {
		String sdStatus = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) item = playlist.getItem(index);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Type 1 is a ringtone, which is refused on devices whose telephony manager
					// reports no phone type.
					if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					// Create service intent
					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.evvevan.andmesh.kamaleng.offline.SetRingtoneService.AUDIO_ITEM", item);
					i.putExtra("com.evvevan.andmesh.kamaleng.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					i.putExtra("com.evvevan.andmesh.kamaleng.offline.SetRingtoneService.RINGTONE_TYPE", type);
					// Start service
					startService(i);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the UI playlist to the index, looks the item up through the adapter's playlist, and
	 * starts the service's play action with the track index. Nothing is sent when the adapter has
	 * no item there or the service is not connected. The title view is dropped so the next
	 * setTrackTitle finds it again.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			if (adapter.playlist != null) item = adapter.playlist.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoStart(false);
				Intent i = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				i.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.TRACK_INDEX", index);
				startService(i);
				trackTitleView = null;
				// When unbound, binding with the play intent lets the connection callback refresh
				// the UI; when already bound, the UI is refreshed right away.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Yields "audio_event"; callers discard the result.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Turns a RingtoneManager type into its label; any other value, such as -1 from a missing
	 * extra, throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound; break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Publishes an empty playlist with the current modes through the manager's static
	 * setCurrentPlaylist, then asks the manager to fill it from the four track arrays and save it
	 * to the JSON file. The result comes back as PLAYLIST_EXPANDED, and the refresh spinner stays
	 * up until hideRefreshMenu.
	 */
	private void expandPlaylist() {
		// Start playlist manager to expand the playlist
		Intent i = new Intent("com.evvevan.andmesh.kamaleng.offline.Audio544824.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio544824_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio544824/playlist_985848_806347_544824";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio544824_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.evvevan.andmesh.kamaleng.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio544824_track_files);
		i.putExtra("com.evvevan.andmesh.kamaleng.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio544824_track_titles);
		i.putExtra("com.evvevan.andmesh.kamaleng.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio544824_track_descriptions);
		i.putExtra("com.evvevan.andmesh.kamaleng.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio544824_track_types);
		i.putExtra("com.evvevan.andmesh.kamaleng.offline.PlaylistManager.extra.FILENAME", "Audio544824_playlist.json");
		i.putExtra("com.evvevan.andmesh.kamaleng.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		updateRefreshMenu();
	}

	/**
	 * The adapter is created once and later only given the new playlist. The scroll position
	 * stored under "listIndex" by savePlaybackPosition is restored every time.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this,
								this, this, playlist));
			} else {
				PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int pos = prefs.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(pos);
			}
			// Pending autoplay runs only when the service is stopped, or paused on another
			// playlist. For example, with autoPlayTrackIndex 3 and a stopped service, track 3
			// plays; while the service is playing, the request is dropped. The index is cleared in
			// both cases.
			if (playlist != null && audioService != null) {
				if (autoPlayTrackIndex >= 0) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playlistChanged = !(isCurrent);
					if (audioService.isStopped()
								|| (audioService.isPaused() && playlistChanged)) {
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
				}
				else if (autoPlayPending) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playlistChanged = !(isCurrent);
					if (audioService.isStopped()
								|| (audioService.isPaused() && playlistChanged)) {
						playTrackAt(0);
					}
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Mode preferences live in this named file, apart from the activity-private preferences that
	 * hold the list position and track.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.evvevan.andmesh.kamaleng.offline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored name with OFF as the default; an unknown stored name makes valueOf throw.
	 * The playlist and service fallbacks apply only when there are no preferences.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default and "PLAYLIST_MODE" as the key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, with -1 stored as 0, together with the player state and
	 * current track when a playlist exists; refreshPlaylistView scrolls back to that row.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same logical playlist, whether it is playing, paused or
	 * stopped; most UI updates from the service are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M there is no runtime write-settings permission, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing telephony manager counts as having telephony; only a manager that reports
	 * PHONE_TYPE_NONE blocks ringtone items.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Shows progress on the refresh action, or defers it until the menu exists
	private void updateRefreshMenu() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			pending = false;
		} else {
			pending = true;
		}
		progressWhenReady = pending;
	}

	/**
	 * Clearing the action view restores the plain refresh icon, and clearing the flag stops a
	 * deferred spinner from appearing later.
	 */
	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on every call, because onStop drops the field. When the
	 * service is on this playlist, the controls are filled from it and the seek listener is
	 * attached. Otherwise they are reset to the idle state and the list is redrawn.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when there is no
					// cached view, no status yet, or the placeholder; an error message set through
					// setTrackTitle therefore survives a refresh.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					String text;
					if (pos != -1) {
						seekBar.setProgress(pos);
						text = TimeFormat.format(pos);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopProgressUpdates();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist must be published to the manager's static slot before the SAVE intent starts,
	 * because the manager reads it from there.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.evvevan.andmesh.kamaleng.offline.Audio544824.PlaylistManager.action.SAVE", null, this,
				Audio544824_PlaylistManager.class);
		i.putExtra("com.evvevan.andmesh.kamaleng.offline.PlaylistManager.extra.FILENAME", "Audio544824_playlist.json");
		Audio544824_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	// Starts blinking the current time while paused
	private void startBlinking() {
		if (blinkController != null) {
			BlinkController controller = blinkController;
			// The running flag makes repeated calls harmless; the task is posted only once until
			// stopProgressUpdates clears the flag.
			if (!controller.running) {
				controller.handler.postDelayed(controller.task, controller.intervalMillis);
				controller.running = true;
			}
		}
	}

	// Stops the blinking and leaves the current time visible
	private void stopProgressUpdates() {
		// Nothing is removed while the current time view has not been looked up yet; the view ends
		// visible when blinking stops.
		if (blinkController != null && currentTimeView != null) {
			BlinkController controller = blinkController;
			controller.handler.removeCallbacks(controller.task);
			controller.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int index) {
		// A negative index is ignored; otherwise the tapped track plays at once.
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The track index is stored as the item id, the action as the group id
		if (playlist != null && playlist.isValidIndex(index))
        {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, index, 0,
								R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			if (item != null) {
				// With the cache service unbound, the state is NONE and downloaded is false, so
				// only the download entries can appear.
				CacheItem.CacheState cacheState = audioCacheService != null
						? audioCacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
				boolean downloading = cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
				boolean downloaded = audioCacheService != null && audioCacheService.isCached(item.uri)
						&& cachedFileExists(audioCacheService.getPath(item.uri));
				// Download entries appear only for a downloadable, non-live track that is neither
				// queued, downloading nor already present on disk.
				if (item.isDownloadable() && !item.type.isLiveStream() && !downloading && !downloaded) {
					menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, index, 0, R.string.audio_context_menu_download);
				}
				if (downloading) menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				// Play (14) appears for any other track, and resume (15) for the current track
				// when it is not playing. Pause, stop and restart are limited to the current track
				// in this playlist.
				boolean isCurrent = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
				if (!isCurrent) menu.add(14, index, 0, R.string.audio_context_menu_play);
				else if (!audioService.isPlaying()) menu.add(15, index, 0, R.string.audio_context_menu_play);
				if (isCurrent && audioService.isPlaying()) menu.add(16, index, 0, R.string.audio_context_menu_pause);
				if (isCurrent && !audioService.isStopped()) menu.add(17, index, 0, R.string.audio_context_menu_stop);
				if (isCurrent && audioService.isPrepared()) menu.add(18, index, 0, R.string.audio_context_menu_restart);
				if (downloaded) menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio544824_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Uses the shared reachability checker with the key "material".
	 */
	@Override protected boolean isParentReachable() {
		return reachability.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Code 50 comes from requestWriteSettingsPermission. On return, a granted permission
			// continues to the storage permission step with the stored request; a refusal drops
			// the pending request.
			case 50:
				// Returned from the write settings screen
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingTrackIndex != -1) {
						requestSoundPermission(pendingRequestType, pendingTrackIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the UI playlist to the service and starts at its current index, or 0 with no
	 * playlist. Pause and stop forward the matching service actions.
	 */
	@Override public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent i = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					i.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.TRACK_INDEX", index);
					i.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.PLAYER_TYPE", 0);
					startService(i);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev) {
                // When the service is on this playlist, the step goes to the player; otherwise
                // only the UI playlist's index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
					Intent i = new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
                // playlist's field.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
				} else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles the stored mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Entries that break out of the switch (11 and 14/15) fall through to the analytics calls
	 * after it; every other entry returns directly.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		// The track index was saved as the item id; -1 means nothing was selected.
		final int index = item.getItemId();
		final int groupId = item.getGroupId();
		AudioItem audioItem;
		if (index != -1) {
			Intent i;
			switch (groupId) {
				// Sound entries first need write-settings access and then storage permission; each
				// step stores the request type and index so the flow can resume after a dialog or
				// the settings screen.
				case 1:
					// Set as ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					return true;
				case 2:
					// Set as notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					return true;
				case 3:
					// Set as alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					return true;
				case 4:
					// Share
					if (shareEnabled) {
						// Shares the track description, or a generic label when the track gives
						// none; with no track or no playlist, a toast shows and the menu call
						// still counts as handled.
						i = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(index);
							if (track != null) {
								String title = describeTrack(track);
								if (title.length() == 0) {
									title = getString(R.string.listening_to,
											NowPlayingLabels.getLabel(this, defaultLabelIndex));
								}
								i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (i != null) {
							startActivity(i);
							return true;
						}
					}
					return true;
				// Builds a PendingIntent that will play this track once the download completes. It
				// carries the playlist id, the manager's action prefix, the title and a nested
				// PendingIntent for reloading the playlist, so the service can rebuild the
				// playlist even if this screen is gone.
				case 11:
					// Download, then play
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							int notificationId = NotificationIds.next();
							Playlist p = playlist;
							String itemTitle = track.title;
							// Intent that starts playing once the download is complete
							Intent playTrackIntent = new Intent("com.evvevan.andmesh.kamaleng.offline.audio.action.PLAY", null, this,
									AudioService.class);
							playTrackIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.TRACK_INDEX", index);
							playTrackIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.PLAYER_TYPE", 0);
							if (p != null) {
								playTrackIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.PLAYLIST_ID", p.id);
							}
							playTrackIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.PLAYLIST_MANAGER_PREFIX",
									Audio544824_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty()) {
								playTrackIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.TITLE", itemTitle);
							}
							Intent loadIntent = Audio544824_PlaylistManager.createLoadIntent(this,
									"Audio544824_playlist.json");
							playTrackIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
							PendingIntent playIntent = PendingIntent.getService(this, notificationId, playTrackIntent, 0);
							if (playIntent != null) {
								// Downloads through the bound service, or starts the cache service
								// with the autoplay extras when it is not bound.
								if (audioCacheService != null) {
									audioCacheService.download(track.uri, false, true,
											playIntent);
								} else {
									Intent downloadIntent = new Intent("com.evvevan.andmesh.kamaleng.offline.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FROM_URI", track.uri);
									downloadIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUTOPLAY_INTENT", playIntent);
									startService(downloadIntent);
								}
								break;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
					return true;
				case 12:
					// Download only
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadDefault(track.uri);
								return true;
							}
							Intent downloadIntent = new Intent("com.evvevan.andmesh.kamaleng.offline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUTOPLAY", false);
							startService(downloadIntent);
							return true;
						}
					}
					return true;
				case 13:
					// Cancel a queued or running download
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							AudioCacheService cache = audioCacheService;
							String uri = track.uri;
							if (cache.cacheMap != null && uri != null && uri.length() > 0) {
								CacheItem.CacheState state = cache.cacheMap.getStatus(uri);
								if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
									i = new Intent(
													"com.evvevan.andmesh.kamaleng.offline.FileDownloader.action.CANCEL",
													null, cache.getApplicationContext(), FileDownloader.class);
									i.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FROM_URI", uri);
									i.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.TIMESTAMP", System.currentTimeMillis());
									i.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.AUDIO_CACHE_FILENAME", cache.currentFilename);
									cache.startService(i);
									return true;
								}
							}
						}
					}
					return true;
				case 14:
				case 15:
					playTrackAt(index);
					break;
				case 16:
					// Pause and stop act only if the entry's track is still the current one of the
					// playlist in the service; otherwise the selection is swallowed.
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrent && playlist.isCurrentIndex(index)) {
							audioService.playerType = 0;
							audioService.setAutoStart(false);
							i = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(i);
							return true;
						}
					}
					return true;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrent && playlist.isCurrentIndex(index)) {
							audioService.playerType = 0;
							audioService.setAutoStart(false);
							i = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(i);
							return true;
						}
					}
					return true;
				case 18:
					// For the current track, seeks to 0 and resets the stored progress. For
					// another track, only the stored progress in the cache is reset. The list is
					// redrawn so progress markers update.
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isRefresh = false;
						if (isCurrent && playlist.isCurrentIndex(index)) {
							audioService.playerType = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(index), 0);
							}
							isRefresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
							isRefresh = true;
						}
						if (isRefresh) {
							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					return true;
				case 19:
					// Delete the downloaded file
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.delete(track.uri);
								return true;
							}
							Intent deleteIntent = new Intent("com.evvevan.andmesh.kamaleng.offline.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.FROM_URI", track.uri);
							startService(deleteIntent);
							return true;
						}
					}
					return true;
				case 6:
					// Track info
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio544824_activity_title);
		// Inflates the music controls from their stub with no inflated id, so later lookups go by
		// the ids inside the layout. The click listeners below need these views to exist.
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			vs.setInflatedId(View.NO_ID);
			View playerUi = vs.inflate();
			if (playerUi == null) vs.setVisibility(View.GONE);
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn;
		btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) btn.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) btn.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) btn.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) btn.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (defaultLabelIndex == -1) {
			defaultLabelIndex = NowPlayingLabels.getDefaultIndex(this);
		}
		boolean trackInfoPending;
		// Restores dialog and menu state. A saved pendingItem means a fetch was interrupted, so it
		// counts as track info pending, which later affects the load age.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// A launching intent may name a track to autoplay; -1 means none.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is idle, an expandable playlist is loaded with a 24-hour (86400000 ms)
		// age limit, or with 0 when the track info dialog is showing or pending. A non-expandable
		// playlist is built here from resources.
		if (!Audio544824_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio544824/playlist_985848_806347_544824";
				builder.state = Playlist.PlaylistBuilder.BuildState.RUNNING;
				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Audio544824_track_files);
				String[] titles = resources.getStringArray(R.array.Audio544824_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio544824_track_descriptions);
				String[] types = resources.getStringArray(R.array.Audio544824_track_types);
				builder.items = null;
				builder.state = Playlist.PlaylistBuilder.BuildState.RUNNING;
				// The four arrays must be non-null and the same length; on a mismatch the playlist
				// is built with no items. Each type string must name an AudioItem.TrackType
				// constant, or valueOf throws. For example, 3 files with 3 titles, 3 descriptions
				// and 3 types give 3 items.
				loadTracks: {
					if (files != null && titles != null && descriptions != null && types != null
							&& files.length == titles.length && files.length == descriptions.length
							&& files.length == types.length) {
						builder.items = new ArrayList<>(files.length);
						int length = files.length;
						for (int t = 0; t < length; t++) {
							if (builder.state == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
								break loadTracks;
							}
							AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(types[t]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.uri = files[t];
							itemBuilder.title = titles[t];
							itemBuilder.description = descriptions[t];
							itemBuilder.type = trackType;
							builder.items.add(itemBuilder.build());
						}
					}
					builder.dateCreated = System.currentTimeMillis();
					builder.state = Playlist.PlaylistBuilder.BuildState.DONE;
				}
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, its result arrives by broadcast. Only a fresh start
			// recomputes expandability, and an ongoing expansion shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefresh = playlistExpandable;
			}
			if (Audio544824_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}
		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks for colours taken from the toolbar theme; onToolbarSwatchReady calls again with
		// a real colour later.
		applyThemeColors(-1);
	}

	/**
	 * Id 2 is the track info dialog and id 3 the indeterminate progress dialog used during a
	 * fetch. Either way of closing the info dialog clears showingTrackInfo so it is not restored.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {
			case 2:
				// Track info dialog
				LayoutInflater inflater =
						LayoutInflater.from(this);
				trackInfoView =
						inflater.inflate(R.layout.audio_track_info, null);
				dlg = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override public void onCancel(
								final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				// Progress while the track info is retrieved
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(
						R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(
							final DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so the next showDialog(3) builds it fresh and runs onPrepareDialog
						// again.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dlg = progress;
				break;
			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareOption;
		shareOption = null;
		if (showShareAction) {
			shareOption = menu.findItem(R.id.share);
			if (shareOption != null) {
				shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareOption != null) {
					shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareOption.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefresh is set, and a spinner deferred by
		// updateRefreshMenu is applied now that the item exists.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override protected void onDestroy() {
		// The fetch is cancelled and the service reference dropped, so late callbacks see no item
		// and no service.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		switch (item.getItemId()) {
			case R.id.refresh:
				// Refresh saves the list position first, so refreshPlaylistView can scroll back
				// after the expanded playlist arrives.
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) && layoutManager != null) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.share:
				String title = "";
				// Prefers the service's now-playing text (plus the URI for remote items) while a
				// track is prepared; otherwise it describes the UI playlist's current item and
				// falls back to the default label.
				if (audioService != null && audioService.isPrepared()) {
					String songTitle = audioService.getNowPlayingText();
					if (songTitle != null && songTitle.length() > 0
							&& !songTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, songTitle);
					}
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.isRemote()) {
						String url = ai.uri;
						if (title.length() > 0) title += " ";
						title += url;
					}
				} else if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						title = describeTrack(currentItem);
					}
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, NowPlayingLabels.getLabel(this, defaultLabelIndex));
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(i);
				handled = true;
				break;
			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Saves the list position whenever the screen leaves the front.
	 */
	@Override protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		configRetained = false;
	}

	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView tv;
		View headingView, lineView, valueView;
		switch (id) {
			// Each section (artist, album, year, stream stats, description) shows its heading,
			// divider and value only when the value is non-empty; empty sections are hidden as a
			// whole.
			case 2:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						tv = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (tv != null) {
							tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
									trackInfoTitle : getString(R.string.track_has_no_title));
						}
						headingView = trackInfoView.findViewById(R.id.artist_heading);
						lineView = trackInfoView.findViewById(R.id.artist_line);
						valueView = trackInfoView.findViewById(R.id.artist_text);
						tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (headingView != null) headingView.setVisibility(View.VISIBLE);
							if (lineView != null) lineView.setVisibility(View.VISIBLE);
							if (valueView != null) {
								tv.setText(trackInfoArtist);
								valueView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) headingView.setVisibility(View.GONE);
							if (lineView != null) lineView.setVisibility(View.GONE);
							if (valueView != null) valueView.setVisibility(View.GONE);
						}
						headingView = trackInfoView.findViewById(R.id.album_heading);
						lineView = trackInfoView.findViewById(R.id.album_line);
						valueView = trackInfoView.findViewById(R.id.album_text);
						tv = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (headingView != null) headingView.setVisibility(View.VISIBLE);
							if (lineView != null) lineView.setVisibility(View.VISIBLE);
							if (valueView != null) {
								tv.setText(trackInfoAlbum);
								valueView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) headingView.setVisibility(View.GONE);
							if (lineView != null) lineView.setVisibility(View.GONE);
							if (valueView != null) valueView.setVisibility(View.GONE);
						}
						headingView = trackInfoView.findViewById(R.id.year_heading);
						lineView = trackInfoView.findViewById(R.id.year_line);
						valueView = trackInfoView.findViewById(R.id.year_text);
						tv = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (headingView != null) headingView.setVisibility(View.VISIBLE);
							if (lineView != null) lineView.setVisibility(View.VISIBLE);
							if (valueView != null) {
								tv.setText(trackInfoYear);
								valueView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) headingView.setVisibility(View.GONE);
							if (lineView != null) lineView.setVisibility(View.GONE);
							if (valueView != null) valueView.setVisibility(View.GONE);
						}
						headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						lineView = trackInfoView.findViewById(R.id.shoutcast_line);
						valueView = trackInfoView.findViewById(R.id.shoutcast_text);
						tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (headingView != null) headingView.setVisibility(View.VISIBLE);
							if (lineView != null) lineView.setVisibility(View.VISIBLE);
							if (valueView != null) {
								tv.setText(trackInfoShoutcast);
								valueView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) headingView.setVisibility(View.GONE);
							if (lineView != null) lineView.setVisibility(View.GONE);
							if (valueView != null) valueView.setVisibility(View.GONE);
						}
						headingView = trackInfoView.findViewById(R.id.description_heading);
						lineView = trackInfoView.findViewById(R.id.description_line);
						valueView = trackInfoView.findViewById(R.id.description_text);
						tv = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (headingView != null) headingView.setVisibility(View.VISIBLE);
							if (lineView != null) lineView.setVisibility(View.VISIBLE);
							if (valueView != null) {
								tv.setText(trackInfoDescription);
								valueView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posted so the scroll runs after the dialog lays out its
									// content, restoring the offset saved in onSaveInstanceState
									// or 0 for new info.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (headingView != null) headingView.setVisibility(View.GONE);
							if (lineView != null) lineView.setVisibility(View.GONE);
							if (valueView != null) valueView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams query server stats unless this URI came back empty before, in
					// which case the info shows at once with empty stats.
					if (item.type.isLiveStream()) {
						// Query the stream's server statistics unless this URL failed before
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
								@Override
								public void onStreamStats(StreamStats stats) {
									showTrackInfo(item, stats);
								}
							});
							infoTask = streamTask;
							streamTask.execute(item.uri);
							return;
						}
						showTrackInfo(item, StreamStats.empty());
						return;
					}
					pendingItem = item;
					// Called when metadata arrives: the progress dialog is removed, and the item's
					// own title is used when the metadata has none.
					TrackInfoTask.Listener infoRetrieved = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(String title, String album, String artist, String year) {
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
							trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					// Assets are opened relative to playlist.folder when it is set. For example,
					// folder "music" and uri "a.mp3" give "music/a.mp3". A playlist still loading
					// after a restart gives no folder.
					if (item.isAsset()) {
						AssetInfoTask aTask = new AssetInfoTask(infoRetrieved);
						infoTask = aTask;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
							AssetFileDescriptor fd = getAssets().openFd(path);
							aTask.execute(fd);
							return;
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoShoutcast = "";
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
							return;
						}
					}
					// Any item that is not an asset is read from its URI by the remote info task.
					RemoteInfoTask rTask = new RemoteInfoTask(infoRetrieved);
					infoTask = rTask;
					rTask.execute(item.uri);
					return;
				}
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed and an error toast shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							Toast.makeText(Audio544824.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
	 * agrees with the preferences rather than the playlist.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu sub = shuffleItem.getSubMenu();
			if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId;
                resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = sub.findItem(resId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu sub = repeatItem.getSubMenu();
			if (sub != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = sub.findItem(resId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		int t;
		// The request codes are the request types from requestSoundPermission and map to the same
		// sound types (3 becomes TYPE_ALARM, 4). The pending request is cleared afterwards in
		// every case, including codes passed to super.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					t = 1;
					setAsSound(pendingTrackIndex, t);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					t = 2;
					setAsSound(pendingTrackIndex, t);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					t = 4;
					setAsSound(pendingTrackIndex, t);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed: an expanded but unsaved one is expanded again,
		// and a saved one is reloaded with a 24-hour (1000*60*60*24 ms) limit.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio544824_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override protected void onResume() {
		super.onResume();
	}


	/**
	 * Marks that a configuration change is underway; onPause clears the flag again.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing; otherwise the
		// previous value is not written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				// Remember the scroll position of the track info dialog
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					trackInfoScrollY = v.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingRequestType", pendingRequestType);
		outState.putInt("PendingTrackIndex", pendingTrackIndex);
	}

	@Override protected void onStart() {
		super.onStart();
		// Binding also creates the service if needed; the START intent carries player type 0.
		// serviceBindRequested stops repeated binds until onStop resets it.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent i = new Intent("com.evvevan.andmesh.kamaleng.offline.audio.action.START", null, this,
					AudioService.class);
			i.putExtra("com.evvevan.andmesh.kamaleng.offline.extra.PLAYER_TYPE", 0);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters and clears it, so the registrations stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter ifilter =
							new IntentFilter(
											"com.evvevan.andmesh.kamaleng.offline.broadcast.STATE_CHANGED");
			ifilter.addAction("com.evvevan.andmesh.kamaleng.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			ifilter.addAction("com.evvevan.andmesh.kamaleng.offline.broadcast.POSITION_CHANGED");
			ifilter.addAction("com.evvevan.andmesh.kamaleng.offline.broadcast.TRACK_CHANGED");
			ifilter.addAction("com.evvevan.andmesh.kamaleng.offline.broadcast.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, ifilter);
			}
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheReceiver == null) {
			IntentFilter ifilter = new IntentFilter("com.evvevan.andmesh.kamaleng.offline.AudioCache.broadcast.STATUS_CHANGE");
			ifilter.addAction("com.evvevan.andmesh.kamaleng.offline.AudioCache.broadcast.DOWNLOADING");
			ifilter.addAction("com.evvevan.andmesh.kamaleng.offline.AudioCache.broadcast.DOWNLOADED");
			ifilter.addAction("com.evvevan.andmesh.kamaleng.offline.AudioCache.broadcast.DELETED");
			ifilter.addAction("com.evvevan.andmesh.kamaleng.offline.AudioCache.broadcast.ERROR");
			ifilter.addAction("com.evvevan.andmesh.kamaleng.offline.AudioCache.broadcast.LOADED");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheReceiver, ifilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ifilter =
							new IntentFilter(
											"com.evvevan.andmesh.kamaleng.offline.SetRingtoneService.RINGTONE_SET");
			ifilter.addAction("com.evvevan.andmesh.kamaleng.offline.SetRingtoneService.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ifilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter ifilter =
							new IntentFilter(
											"com.evvevan.andmesh.kamaleng.offline.Audio544824.PlaylistManager.broadcast.PLAYLIST_LOADED");
			ifilter.addAction("com.evvevan.andmesh.kamaleng.offline.Audio544824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			ifilter.addAction("com.evvevan.andmesh.kamaleng.offline.Audio544824.PlaylistManager.broadcast.PLAYLIST_SAVED");
			ifilter.addAction("com.evvevan.andmesh.kamaleng.offline.Audio544824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			ifilter.addAction("com.evvevan.andmesh.kamaleng.offline.Audio544824.PlaylistManager.broadcast.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, ifilter);
			}
		}
		// Runs last so the controls reflect whatever service state is already known; the
		// connection callback refreshes again once the service attaches.
		refreshPlayerUi();
	}

	@Override protected void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			if (!Audio544824_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the cached views forces fresh lookups on the next start, since refreshPlayerUi
		// and setTrackTitle look them up lazily.
		trackTitleView = null;
		seekBar = null;

		hideRefreshMenu();
	}

	@Override protected void onToolbarSwatchReady(int swatchRgb, int toolbarTitleTextColor) {
		// -1 means no swatch colour, so the panel keeps its background; the title text colour is
		// still passed on for the icon tints.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout panel =
					(LinearLayout) findViewById(R.id.music_controls);
			if (panel != null) {
				panel.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(toolbarTitleTextColor);
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String currentAction = intent.getAction();
			// A success report carries the sound type for the label. An error report shows its
			// message when present, or a generic text.
			if ("com.evvevan.andmesh.kamaleng.offline.SetRingtoneService.RINGTONE_SET".equals(currentAction)) {
				int type = intent.getIntExtra("com.evvevan.andmesh.kamaleng.offline.SetRingtoneService.RINGTONE_TYPE", -1);
				Toast.makeText(Audio544824.this, getString(R.string.sound_set, getSoundTypeName(type)),
						Toast.LENGTH_LONG).show();
			} else if ("com.evvevan.andmesh.kamaleng.offline.SetRingtoneService.ERROR".equals(currentAction)) {
				String message = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.SetRingtoneService.ERROR_MESSAGE");
				Toast.makeText(Audio544824.this, message != null ? getString(R.string.unable_to_set_sound_because, message)
						: getString(R.string.unable_to_set_sound), Toast.LENGTH_LONG).show();
			}
		}
	}

	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			final String currentAction = intent.getAction();
			// Which playlist the service holds is checked before the UI playlist is replaced, so
			// the test compares against the old UI playlist. The stored modes then override those
			// in the loaded file.
			if ("com.evvevan.andmesh.kamaleng.offline.Audio544824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(currentAction)) {
				// Hand the loaded playlist to the service only if it is not playing another one
				boolean syncServicePlaylist = audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Preserve repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio544824_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist, with the stored modes applied, is written back through
					// the manager.
					savePlaylist();
					if (syncServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.evvevan.andmesh.kamaleng.offline.Audio544824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(currentAction)) {
				// When no saved playlist could be loaded, a new one is expanded from resources.
				expandPlaylist();
			} else if ("com.evvevan.andmesh.kamaleng.offline.Audio544824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(currentAction)) {
				// Hand the expanded playlist to the service only if it is not playing another one
				boolean syncServicePlaylist = audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Preserve repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio544824_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (syncServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// Expansion is finished, so the refresh spinner is removed whether or not a
				// playlist came back.
				hideRefreshMenu();
			} else if ("com.evvevan.andmesh.kamaleng.offline.Audio544824.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(currentAction)) {
			} else if ("com.evvevan.andmesh.kamaleng.offline.Audio544824.PlaylistManager.broadcast.ERROR".equals(currentAction)) {
				String status =
								intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only an expansion error clears the spinner; load and save errors are
						// ignored here.
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		/**
		 * Any cache broadcast just redraws the list, since the adapter reads cache state when it
		 * binds rows.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			final String currentAction = intent.getAction();
			// Broadcasts are ignored unless the service is on this screen's playlist, so another
			// screen's playback does not change these controls.
			if (!isPlayingThisPlaylist()) return;
			if ("com.evvevan.andmesh.kamaleng.offline.broadcast.STATE_CHANGED".equals(
					currentAction)) {
				final String state =
								intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.STATE");
				intent.getIntExtra("com.evvevan.andmesh.kamaleng.offline.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
				switch (playerState) {
					// Preparing shows pause, stops the blink and resets the position while the new
					// track loads.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopProgressUpdates();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						stopProgressUpdates();
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					// refreshPlayerUi restarts the one-second polling, and stopProgressUpdates
					// ends any blink left from a pause.
					case Playing:
						refreshPlayerUi();
						updatePlayButtons(true);
						stopProgressUpdates();
						break;
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evvevan.andmesh.kamaleng.offline.broadcast.POSITION_CHANGED".equals(
					currentAction)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.evvevan.andmesh.kamaleng.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				}
			} else if ("com.evvevan.andmesh.kamaleng.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(currentAction)) {
				String text = intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. A non-empty text is blanked when
				// playback has stopped and a real title was showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					// Clear the text once playback has stopped
					if (audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.evvevan.andmesh.kamaleng.offline.broadcast.TRACK_CHANGED".equals(currentAction)) {
			} else if ("com.evvevan.andmesh.kamaleng.offline.broadcast.ERROR".equals(currentAction)) {
				final String msg =
								intent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Runs in the background against the activity's fields. It walks the UI playlist, reconciles
	 * each cached entry with the files on external storage, restarts queued downloads, and brings
	 * the play markers in line with the service. It returns whether anything changed, so the list
	 * is redrawn only then.
	 */
	final class CacheSyncTask
			extends AsyncTask {
		Audio544824 activity;

		@Override protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean haveSD = false;
				String sdStatus = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(sdStatus)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdStatus)) {
					haveSD = true;
				}
				boolean downloadPolicyAllowed = DownloadPolicy.isAllowed();
				if (activity.audioService != null) {
					AudioItem playItem;
					boolean isCurrentPlaylist =
									activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (isCurrentPlaylist) playItem = activity.audioService.getCurrentItem();
					else playItem = AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isPlayItem = false;
							if (playItem != null && item.uri != null && playItem.uri != null) {
								isPlayItem = AudioItem.normalizeUri(item.uri)
												.equalsIgnoreCase(AudioItem.normalizeUri(playItem.uri));
							}
							if (activity.audioCacheService.hasItem(key)) {
								CacheItem ci = activity.audioCacheService.getItem(key);
								// A retained entry loses that flag when storage is unmounted or
								// its file is missing. A DOWNLOADED entry becomes retained when
								// its file is present, and reverts to NONE when it is not.
								if (ci.retained) {
									// Drop the retain flag when the cached file is gone
									if (!(haveSD && activity.cachedFileExists(ci.filename))) {
										activity.audioCacheService.setRetain(key, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (haveSD && activity.cachedFileExists(ci.filename)) {
										activity.audioCacheService.setRetain(key, true);
									} else {
										activity.audioCacheService.setStatus(key,
														CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState s = ci.state;
								// Queued downloads are restarted only when the download policy
								// allows it and the track is downloadable and not live.
								if (downloadPolicyAllowed && s == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadDefault(
														item.uri);
									}
								} else if ((s == CacheItem.CacheState.PLAYING || s == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isPlayItem)) {
									activity.audioCacheService.setStatus(key,
													CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Mirror the service state on the item being played
							if (isCurrentPlaylist && isPlayItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(key,
														CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(key,
														CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService
											.isPaused()) {
									activity.audioCacheService.setStatus(key,
													CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a connected playback service, only the file checks on retained and
					// downloaded entries run.
					int i = 0;
					final int count = activity.playlist.size();
					while (i < count && !isCancelled()) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.hasItem(key)) {
								CacheItem ci = activity.audioCacheService.getItem(key);
								if (ci.retained) {
									// Drop the retain flag when the cached file is gone
									if (!(haveSD && activity.cachedFileExists(ci.filename))) {
										activity.audioCacheService.setRetain(key, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (haveSD && activity.cachedFileExists(ci.filename)) {
										activity.audioCacheService.setRetain(key, true);
									} else {
										activity.audioCacheService.setStatus(key,
														CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
						i++;
					}
				}
			}
			return new Boolean(changed);
		}

		@Override protected final void onCancelled() {
		}

		@Override protected final void onPostExecute(Object result) {
			// A cancelled task leaves the list alone; a completed one redraws only when changes
			// were made.
			Boolean isChanged = (Boolean) result;
			if (!isCancelled()) {
				if (isChanged) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter =
								activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
