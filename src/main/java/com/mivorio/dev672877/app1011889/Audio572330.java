/*
 * Drives a playlist screen that binds to an audio playback service and an audio cache service,
 * lists the tracks in a RecyclerView, and mirrors playback in play/pause buttons, a seek bar, time
 * labels and a title. The playlist is either built at once from resource arrays or loaded or
 * expanded by a separate playlist manager service; that service's local broadcasts replace the
 * activity's playlist and push it into the playback service. Commands go to the services as
 * intents through startService, while state comes back through binder calls and local broadcasts
 * that are registered in onStart and unregistered in onStop. A per-track context menu offers track
 * info dialogs, setting the track as a ringtone, notification or alarm sound behind write-settings
 * and storage permission checks, sharing, and cache actions. Shuffle and repeat modes are written
 * to shared preferences and read back from them on each query.
 */
package com.mivorio.dev672877.app1011889;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio572330 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackListener,
        PlaylistAdapter.OnContextMenuListener {
	/**
	 * Dialog ids for showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills
	 * the dialog for each id.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume a
	 * pending sound assignment when the user comes back.
	 */
	private static final int SYSTEM_WRITE_SETTINGS_CODE = 50;
	private static boolean defaultFlag = true;
	/**
	 * One checker is shared by every instance; isParentReachable delegates to it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private Audio572330.CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Track info dialog contents, filled by the Shoutcast or tag callbacks, read in
	 * onPrepareDialog and carried across recreation by onSaveInstanceState and onCreate.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is non-null while the progress dialog is up and is
	 * saved, so a recreated activity treats the fetch as still pending.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running fetch task, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Set by the Shoutcast failure callback; hasNewHtml compares a stream uri against it, and an
	 * equal value makes the dialog skip a new Shoutcast query. Declared volatile so a write from
	 * another thread is visible on the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource playlist needs expanding by the playlist manager; then the playlist
	 * arrives through manager broadcasts and is saved again in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first of onServiceConnected or refreshList that has both a playlist and a
	 * service plays track 0 and clears it.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	/**
	 * If the refresh animation is requested before the options menu exists, progressWhenReady
	 * records that and onCreateOptionsMenu starts it once refreshMenuItem has been found.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
	 * this is false.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is showing; the OK button and cancel clear it, and onCreate
	 * uses the restored value to choose how old a cached playlist may be.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * A sound assignment waiting for a permission: request code 1, 2 or 3 for ringtone,
	 * notification or alarm, and the track index. Both are -1 when nothing is pending and are
	 * reset after each outcome of the permission flow.
	 */
	private int requestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from podcast preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused so a new message replaces the shown text instead of queueing
	 * another toast.
	 */
	private Toast toast = null;
	/**
	 * Initial tints until applyToolbarColors derives them from the toolbar theme or swatch;
	 * primary colours the controls and active indicators, secondary the inactive indicators.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * bindingInProgress keeps onStart and playTrack from issuing a second bind while one is
	 * pending; onStop unbinds if either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;
	/**
	 * Blink phase; the blinker runnable flips it on each run.
	 */
	private boolean titleVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Created while the activity is constructed, so posts run on that thread's looper; the task
	 * callbacks use it to change dialogs from the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Binding to the player service makes this screen's playlist the service's playlist when the
	 * service has none, or adopts the service's copy when both are the same playlist, then runs
	 * any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// The UI is refreshed before the playlist sync, so it reflects what the service was
			// already doing.
			refreshPlaybackUi();

			// Restarts the blinking elapsed time when the paused playback belongs to this screen's
			// playlist.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service takes the local playlist without starting playback; a matching
				// one replaces the local copy so the list shows the service's current index and
				// state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.updatePlaylist(servicePlaylist);
					}
				}

				// A track index from the launching intent takes precedence over pendingAutoPlay;
				// both are consumed so the request plays only once. refreshList does the same when
				// the playlist arrives after the service.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; audioService keeps its current value.
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it is given its cache file and this screen's own cache file
	 * name, then a sync task reconciles the playlist with the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// setCurrentFile and mergeAndDelete run before the sync task starts, so the task sees
			// the cache after both calls.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio572330_cache.dat");
			// A fresh task is created per connection because an AsyncTask runs only once; onStop
			// cancels it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio572330.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheApi = null;
		}
	};

	/**
	 * Index passed to AppInfo; onCreate resolves -1 to the default, and the share actions use its
	 * title when there is no track text.
	 */
	int appIndex = -1;

	private AudioCacheApi cacheApi;

	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent.
	 */
	private int autoPlayTrack = -1;

	// Toggles the elapsed time on and off while playback is paused.
	private Blinker titleBlinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// The view is set from titleVisible before the flag flips, so successive runs
				// alternate between visible and invisible.
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays; it reschedules itself on the seek bar only
	 * while isPlaying is true, so a pause ends the loop and refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int i = audioService.getPosition();
					// A position of -1 means the service has none; the label then reads 0:00.
					if (i != -1) {
						seekBar.setProgress(i);
						setCurrentTime(TimeFormatter.format(i));
					} else {
						seekBar.setProgress(i);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. With a title, any of artist, album and year are added in
	 * brackets after it, comma-separated, e.g. title Song, artist A, no album, year 1999 gives
	 * Song (A, 1999); a remote item then gets a space and its uri. Without a title only the uri is
	 * used. The text is formatted into the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String link = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				link = title;

				// Remote items carry their uri after a space, even after a bracketed suffix.
				if (item.isRemote()) {
					if (link.length() > 0) {
						link += " ";
					}
					link += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					link = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, link);
	}

	/**
	 * Stores the request so the permission callbacks can finish it, then asks for external storage
	 * write permission, through a rationale dialog when the platform says one should be shown. If
	 * the permission is already granted, the sound is set at once and the request cleared.
	 */
	private void applySoundWithPermission(int requestCode, int trackIndex) {
		this.requestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface
						.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the OK button goes on to the system permission request; Cancel and
						// dismissal drop the stored request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio572330.this, new String[]{Manifest.permission
										.WRITE_EXTERNAL_STORAGE}, Audio572330.this.requestCode);
								break;
							default:
								Audio572330.this.requestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio572330.this.requestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// The sound request code doubles as the permission request code, so
				// onRequestPermissionsResult receives 1, 2 or 3 and knows which sound to set.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 stand for ringtone, notification and alarm.
			switch (requestCode) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared here because no permission callback will follow on this path.
			this.requestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the allowed age.
	 * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
	 * triggers expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.action.LOAD", null, this,
                Audio572330_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME", "Audio572330_playlist.json");
        loadIntent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the track info fields for a live stream. With a usable status, the Shoutcast section
	 * lists online or offline by streamStatus, then current and unique listeners, peak, maximum
	 * and bitrate, one per line; otherwise it is empty, which hides that section in
	 * onPrepareDialog. Artist, album and year are always cleared.
	 */
	private void setShoutcastTrackInfo(AudioItem audioItem, ShoutcastStatus status) {
		String shoutcast;

		if (status != null && status != ShoutcastStatus.empty()) {
			String newline = System.getProperty("line.separator");
			// A non-empty song title is appended after a blank line, e.g. item title Radio and
			// song Tune give Radio, an empty line, then Tune.
			trackInfoTitle = status.getSongTitle().length() > 0
					? audioItem.title + newline + newline + status.getSongTitle() : audioItem.title;
			shoutcast = new StringBuilder()
					.append(getString(status.streamStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
					.toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the pending fetch, then on the handler swaps the progress dialog for the track info
	 * dialog with its scroll reset to the top. The posting lets the task callbacks call this from
	 * their own thread.
	 */
	private void showShoutcastInfo(final AudioItem audioItem, final ShoutcastStatus status) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setShoutcastTrackInfo(audioItem, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any other mode
	 * set the shuffle icon in the secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.PlayMode playMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			switch (playMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and the service's playlist, shuffling each when
	 * switching to SHUFFLE, then updates the indicator, stores the mode under PLAYLIST_MODE and
	 * shows the optional toast.
	 */
	private void setShuffleMode(Playlist.PlayMode playMode, String toastMessage) {
		if (playlist != null) {
			playlist.playMode = playMode;

			if (playMode == Playlist.PlayMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.playMode = playMode;

			if (playMode == Playlist.PlayMode.SHUFFLE) {
				// The service copy is shuffled only when there is no local playlist or its tracks
				// differ, so a service list with the same tracks is not shuffled a second time.
				if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name so loadSavedShuffleMode can rebuild it with valueOf.
				editor.putString("PLAYLIST_MODE", playMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the secondary colour, ONE_TRACK the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the primary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) {
			switch (repeatMode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode through setRepeatMode rather than through its playlist; the local
	 * playlist, the indicator and the REPEAT_MODE preference follow, then the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; Back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface
			.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Shows exactly one of play and pause. The playing state only counts when the service is on
	 * this screen's playlist, so playback started elsewhere leaves play visible here. The buttons
	 * are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * True for a non-null value that differs from lastBadHtml, false for null. With lastBadHtml
	 * still null, any non-null uri counts as new.
	 */
	private boolean hasNewHtml(String html) {
		boolean hasNewHtml = false;

		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				hasNewHtml = true;
			}
		}

		return hasNewHtml;
	}

	/**
	 * Stores the pending sound request and offers to open the system write-settings page for this
	 * package; onActivityResult with SYSTEM_WRITE_SETTINGS_CODE picks the request up again.
	 * Declining or cancelling clears it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.requestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener
				() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev672877.app1011889"));
						startActivityForResult(intent, SYSTEM_WRITE_SETTINGS_CODE);
						break;
					default:
						Audio572330.this.requestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio572330.this.requestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping its playback
	 * position. If the service's list neither matches the current local playlist nor is the same
	 * playlist as the new one, the method returns and the service keeps its list. The new list
	 * takes the service's playback state before being installed.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.resetSequence();

				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carries the current index over: the service's own index is kept when it
					// still points at the playing item; otherwise the playing item is looked up in
					// the new list by item and then by uri. The result is applied only if
					// isValidIndex accepts it.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);

							if (index == -1) {
								index = newPlaylist.indexOf(serviceItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// With no service playlist at all, the new list is installed without any index or
			// state transfer.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Empty or null messages are ignored; the toast is created once with empty text and later only
	 * retargeted with setText.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A value of -1 means no swatch colour: primary then comes from the toolbar theme's primary
	 * text colour, or stays unchanged when that theme attribute is missing. Secondary starts equal
	 * to primary and is replaced by the theme's secondary text colour when a theme is found. The
	 * transport controls, title and times take primary, the shuffle and repeat indicators
	 * secondary.
	 */
	private void applyToolbarColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getStyledContext(this, themeId));
			}
		} else {
			this.primaryColor = toolbarColor;
		}

		this.secondaryColor = this.primaryColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyledContext(this, themeId), primaryColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks before handing off to SetRingtoneService: external storage must be mounted, the index
	 * valid and the item present, live streams are refused, and a phone ringtone needs telephony.
	 * Each failure shows a long toast; success passes the item, the playlist folder and the
	 * ringtone type as extras, and the outcome comes back as SetRingtoneService broadcasts.
	 */
	private void setRingtone(int trackIndex, int which) {
		if (isExternalStorageMounted()) {
			AudioItem audioItem = null;

			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName
								(which)), Toast.LENGTH_LONG).show();

						return;
					} else if (!hasPhoneService() && which == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev672877.app1011889.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev672877.app1011889.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev672877.app1011889.SetRingtoneService.RINGTONE_TYPE", which);

					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(which)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Sets the local current index, installs this playlist in the service without auto-play, and
	 * sends the play action with the track index. The item is fetched through the adapter, so
	 * nothing is sent before the list has an adapter or when getItem returns null for the index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev672877.app1011889.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			// Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
			// take it from the service.
			titleView = null;

			// With no binding yet, the same intent is used to bind and the method returns;
			// onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Yields audio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int which) {
		int res;

		switch (which) {
			case RingtoneManager.TYPE_RINGTONE:
				res = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				res = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(which));
		}

		return getString(res);
	}

	/**
	 * statusText mirrors the shown title; it is saved with the instance state and compared against
	 * no_track elsewhere.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Builds a playlist for the asset path with the current modes, makes it the manager's current
	 * playlist, and asks the manager to expand the track resource arrays and save the result to
	 * the JSON file. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation
	 * runs until one of them stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio572330_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio572330/playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist child = expander.build();

        Audio572330_PlaylistManager.setCurrentPlaylist(child);
        intent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILES_RES_ID", R.array
                .Audio572330_track_files);
        intent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.TITLES_RES_ID", R.array
                .Audio572330_track_titles);
        intent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R
                .array.Audio572330_track_descriptions);
        intent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.TRACK_TYPES_RES_ID", R
                .array.Audio572330_track_types);
        intent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME", "Audio572330_playlist.json");
        intent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the playlist, then restores the saved
	 * scroll position. With a playlist and a service, a pending auto-play request plays only when
	 * the service is starting or is paused on another playlist, so playback of this list already
	 * under way is not restarted; the request is consumed either way.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio572330));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.updatePlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			boolean samePlaylist = false;

			if (autoPlayTrack >= 0) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStarting() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStarting() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * One preferences file under a fixed name holds the repeat and shuffle modes; the list
	 * position uses the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev672877.app1011889.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved value wins; the playlist, service and OFF fallbacks apply only when no preferences
	 * object comes back, because loadSavedRepeatMode otherwise defaults to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: saved value, then playlist, service, and SEQUENTIAL when no
	 * preferences object comes back.
	 */
	private Playlist.PlayMode getShuffleMode() {
		Playlist.PlayMode playMode = loadSavedShuffleMode();

		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.playMode;
			} else if (audioService != null) {
				playMode = audioService.getPlayMode();
			} else {
				playMode = Playlist.PlayMode.SEQUENTIAL;
			}
		}

		return playMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
			String stringValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(stringValue);
		}

		return repeatMode;
	}

	private Playlist.PlayMode loadSavedShuffleMode() {
		Playlist.PlayMode playMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlayMode name.
			String stringValue = prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name());
			playMode = Playlist.PlayMode.valueOf(stringValue);
		}

		return playMode;
	}

	/**
	 * Reads the index written by saveListPosition and defaults to the top row.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's
	 * playback state and current index when there is a playlist.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The gate used across the screen: true only when the service exists and holds the same
	 * playlist as this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android M, writing system settings needs no runtime grant.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * True unless the telephony manager reports PHONE_TYPE_NONE; a missing manager also counts as
	 * having a phone.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone = true;

		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = false;
		}

		return hasPhone;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Without the menu item yet, the request is recorded in progressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Re-reads the seek bar and, when the service plays this screen's playlist, sets its range,
	 * position, times and title from the service, starts the once-a-second updater while playing,
	 * and routes user seeks to the service. Otherwise everything resets to 0:00 and no_track, the
	 * blink stops and the list redraws.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is only taken from the service when none is shown or it reads
					// no_track, so a title set by a now-playing broadcast stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}
					int position = audioService.getPosition();
					String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek the service, and only while it plays this screen's
						// playlist; the label follows the thumb.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static current playlist before the SAVE
	 * request starts, so the manager has it when it runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.action.SAVE", null,
				this, Audio572330_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME", "Audio572330_playlist.json");
		Audio572330_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Leaves the time view visible after stopping, whichever blink phase it was in.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Item ids carry the track position and group ids the action: 6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share, which onContextItemSelected decodes. The ringtone entry also
	 * needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared checker with the material key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio572330_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returning from the write-settings screen: if writing is now allowed, the stored request goes
	 * on to the storage permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case SYSTEM_WRITE_SETTINGS_CODE:
				if (canWriteSettings()) {
					if (this.requestCode != -1 && this.pendingTrackIndex != -1) {
						applySoundWithPermission(this.requestCode, this.pendingTrackIndex);
					}
				} else {
					this.requestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id. Play installs this playlist in the service and
	 * plays its current index, or 0 without a playlist; pause and stop send the matching service
	 * actions.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev672877.app1011889.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev672877.app1011889.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
                // When the service plays this list, the service moves to the previous track;
                // otherwise only the local index moves and the list redraws.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
					playlist.advance(Playlist.Trigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
				Playlist.PlayMode playMode = getShuffleMode();
				if (playMode == Playlist.PlayMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
	 * The item id is the track index, with -1 meaning the item is not for a track; the group id
	 * picks the action. Handled groups return true, unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();

		if (trackIndex != -1) {
			int group = item.getGroupId();

			// Group 6 opens the track info; the others come from the track context menu and the cache menu.
			if (group != 6) {
				switch (group) {
					// For groups 1 to 3, when settings can already be written the flow goes
					// straight to the storage permission step; otherwise write settings is
					// requested first.
					case 1:
						if (ringtoneAllowed) {
							if (canWriteSettings()) {
								applySoundWithPermission(1, trackIndex);
							} else {
								requestWriteSettingsPermission(1, trackIndex);
							}
						}
						break;
					case 2:
						if (notificationAllowed) {
							if (canWriteSettings()) {
								applySoundWithPermission(2, trackIndex);
							} else {
								requestWriteSettingsPermission(2, trackIndex);
							}
						}
						break;
					case 3:
						if (alarmAllowed) {
							if (canWriteSettings()) {
								applySoundWithPermission(3, trackIndex);
							} else {
								requestWriteSettingsPermission(3, trackIndex);
							}
						}
						break;
					// Shares the track's description text; a missing playlist or item shows an
					// error toast and no chooser.
					case 4:
						if (shareAllowed) {
							Intent intent = null;

							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(trackIndex);

								if (audioItem != null) {
									String bundleString = describeTrack(audioItem);
									if (bundleString.length() == 0) {
										bundleString = getString(R.string.listening_to, AppInfo.getTitleForIndex(this, appIndex));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, bundleString);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;
					// Downloads the track into the cache and plays it afterwards. A PendingIntent
					// that plays this track in AudioService, carrying the playlist id, the manager
					// prefs name, the title and a PendingIntent that reloads the playlist, goes to
					// the bound cache service or, when it is not bound, rides on a DOWNLOAD
					// intent.
					case 11:
						if (this.playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);

							if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
								// Each PendingIntent gets its own request code from
								// RequestCodes.next(), so the two are not matched with each other
								// or with earlier ones.
								int playRequestCode = RequestCodes.next();
								String title = audioItem.title;

								Intent autoplayIntent = new Intent("com.mivorio.dev672877.app1011889.audio.action.PLAY", null, this,
										AudioService.class);
								autoplayIntent.putExtra("com.mivorio.dev672877.app1011889.extra.TRACK_INDEX", trackIndex);
								autoplayIntent.putExtra("com.mivorio.dev672877.app1011889.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									autoplayIntent.putExtra("com.mivorio.dev672877.app1011889.extra.PLAYLIST_ID", playlist.id);
								}
								autoplayIntent.putExtra("com.mivorio.dev672877.app1011889.extra.PLAYLIST_MANAGER_PREFIX",
										Audio572330_PlaylistManager.getPrefsName());
								if (title != null && !title.isEmpty()) {
									autoplayIntent.putExtra("com.mivorio.dev672877.app1011889.extra.TITLE", title);
								}
								Intent loadPlaylistIntent = Audio572330_PlaylistManager.createLoadIntent(this, "Audio572330_playlist.json");
								autoplayIntent.putExtra("com.mivorio.dev672877.app1011889.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
								PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, autoplayIntent, 0);

								if (playIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.downloadWithOptions(audioItem.uri, false, true, playIntent);
									} else {
										Intent intent = new Intent("com.mivorio.dev672877.app1011889.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev672877.app1011889.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.mivorio.dev672877.app1011889.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev672877.app1011889.extra.AUTOPLAY_INTENT", playIntent);
										startService(intent);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast
											.LENGTH_LONG).show();
								}
							}
						}
						break;
					// Download only: direct to the bound cache service, or through a DOWNLOAD
					// intent with AUTOPLAY false when it is not bound.
					case 12:
						if (this.playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);

							if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
								if (audioCacheService == null) {
									Intent intent = new Intent("com.mivorio.dev672877.app1011889.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev672877.app1011889.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev672877.app1011889.extra.AUTOPLAY", false);
									startService(intent);
								} else {
									audioCacheService.download(audioItem.uri);
								}
							}
						}
						break;
					// Cancelling needs a bound cache service; otherwise nothing happens.
					case 13:
						if (this.playlist != null && audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);

							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					case 14:
					case 15:
						playTrack(trackIndex);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;
					// Pause and stop act only when the item is the current track of the service's
					// playlist.
					case 16:
						if (audioService != null && playlist != null) {
							boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

							if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getPauseAction(), null, this, audioService
										.getClass()));
							}
						}
						break;
					case 17:
						if (audioService != null && playlist != null) {
							boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

							if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							}
						}
						break;
					// For the current track of the service's playlist, rewinds it and sets its
					// cache priority to 0; for another track only the priority is set, and only
					// with a bound cache service. The list redraws after either.
					case 18:
						if (audioService != null && playlist != null) {
							boolean dismissed = false;

							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex
									(trackIndex)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setPriority(playlist.getUri(trackIndex), 0);
								}

								dismissed = true;
							} else if (audioCacheService != null) {
								audioCacheService.setPriority(playlist.getUri(trackIndex), 0);
								dismissed = true;
							}

							if (dismissed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					// Deletes the cached copy, through a DELETE intent when the cache service is
					// not bound.
					case 19:
						if (this.playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);

							if (audioItem != null) {
								if (audioCacheService == null) {
									Intent intent = new Intent("com.mivorio.dev672877.app1011889.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev672877.app1011889.extra.FROM_URI", audioItem.uri);
									startService(intent);
								} else {
									audioCacheService.deleteCached(audioItem.uri);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null) {
					gettingTrackInfoItem = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the controls and list, restores track info and title state, and chooses how the
	 * playlist is obtained. Binding and receivers are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio572330_activity_title);

		// Inflates the music controls into the stub; it is hidden if inflation yields nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

        // The recycler view is required here: later code calls it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appIndex == -1) {
			appIndex = AppInfo.getDefaultIndex(this);
		}

		boolean trackInfoPending = false;
		// trackInfoPending becomes true when the dialog was showing or an info fetch was under way
		// when the state was saved.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
 		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// With the manager idle, an expandable playlist is loaded from the saved JSON and a plain
		// one is built at once from the resource arrays. While the manager is busy, its broadcast
		// will deliver the playlist, so only the refresh state is prepared here.
		if (!Audio572330_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.needsExpansion(this, R.array.Audio572330_track_types, R
                    .array.Audio572330_track_files);
            if (playlistExpandable) {
				needRefreshAction = true;

				// A cached playlist up to a day old is reused unless track info is being restored.
				loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio572330/playlist_3";
                expander = expander.withResources(this, R.array.Audio572330_track_files, R.array
                        .Audio572330_track_titles, R.array.Audio572330_track_descriptions, R.array
                        .Audio572330_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
		} else {
			// Without saved state the refresh flags are recomputed; with it they were already
			// restored above.
			if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio572330_track_types, R
                        .array.Audio572330_track_files);
                needRefreshAction = playlistExpandable;
			}
			boolean expanding = Audio572330_PlaylistManager.isExpanding(this);
			if (expanding) {
				startRefreshAnimation();
			}
		}
 		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 selects the theme colours until a toolbar swatch arrives.
		applyToolbarColors(-1);
	}

	/**
	 * The track info view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset. Cancelling the progress dialog cancels the
	 * running fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string
						.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case GETTING_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = progressDialog;
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The share item is pinned to the toolbar or removed; the refresh item is kept only when
	 * needRefreshAction is set, and a deferred refresh animation starts once it is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	/**
	 * Cancels a running info fetch so its callback does not show dialogs on a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Refresh saves the list position before expanding. The shuffle items leave handled false, so
	 * super also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share:
				String bundleString = "";

				// Share text prefers the service's current track and appends the uri for remote
				// items. It falls back to the local current track, then to the app title for
				// appIndex.
				if (audioService != null && audioService.hasTrack()) {
					String currentTitle = audioService.getTitle();
					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals
							(getString(R.string.no_track))) {
						bundleString = getString(R.string.listening_to, currentTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (bundleString.length() > 0) {
							bundleString += " ";
						}
						bundleString += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					bundleString = describeTrack(playlist.getCurrentItem());
				}

				if (bundleString.length() == 0) {
					bundleString = getString(R.string.listening_to, AppInfo.getTitleForIndex(this, appIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, bundleString);

				startActivity(intent);
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on each pause so restoreListPosition can return to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Called each time a managed dialog is shown. For track info, each optional section (artist,
	 * album, year, Shoutcast, description) shows its heading, rule and text only when the value is
	 * non-empty, and the title falls back to track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text = trackInfoTitle;
					if (text == null || text.length() == 0) {
						text = getString(R.string.track_has_no_title);
					}
					textView.setText(text);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View underlineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (underlineView != null) {
						underlineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (underlineView != null) {
						underlineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				underlineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (underlineView != null) {
						underlineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (underlineView != null) {
						underlineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				underlineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (underlineView != null) {
						underlineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (underlineView != null) {
						underlineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				underlineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (underlineView != null) {
						underlineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (underlineView != null) {
						underlineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				underlineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (underlineView != null) {
						underlineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new description has been
							// laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (underlineView != null) {
						underlineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			// For the progress dialog this starts the fetch: live streams query Shoutcast status
			// unless the uri equals lastBadHtml, asset items read tags from the asset file, and
			// other items read remote tags. Each branch hands removal of the progress dialog to
			// the handler, directly or from the task callback.
			final AudioItem audioItem = gettingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLive()) {
					if (hasNewHtml(audioItem.uri)) {
						gettingTrackInfoItem = audioItem;
						ShoutcastInfoTask.Listener shoutcastListener = new ShoutcastInfoTask.Listener() {
							@Override
							public void onStatusRead(ShoutcastStatus status) {
								showShoutcastInfo(audioItem, status);
							}

							@Override
							public void onStatusFailed(String html) {
								lastBadHtml = html;
								showShoutcastInfo(audioItem, ShoutcastStatus.empty());
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{audioItem.uri});
					} else {
						showShoutcastInfo(audioItem, ShoutcastStatus.empty());
					}
				} else {
					gettingTrackInfoItem = audioItem;
					MetadataTask.Listener tagListener = new MetadataTask.Listener() {
						@Override
						public void onTagsRead(final String title, final String artist, final String album,
											   final String year) {
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										trackInfoTitle = title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					};

					if (audioItem.isAsset()) {
						AssetTagTask assetTask = new AssetTagTask(tagListener);
						trackInfoTask = assetTask;
						try {
							String path = audioItem.uri;
							// A non-empty playlist folder prefixes the asset path, e.g. folder
							// music and uri a.mp3 open music/a.mp3.
							String folder = playlist.folder;

							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							// openFd throws IOException for a missing asset; the catch below drops
							// the fetch and the progress dialog.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
									}
								});
							}
						}
					} else {
						RemoteTagTask remoteTask = new RemoteTagTask(tagListener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu items that match the saved shuffle and repeat modes each time the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleModeSubMenu = item.getSubMenu();
			if (shuffleModeSubMenu != null) {
				Playlist.PlayMode playMode = getShuffleMode();
				MenuItem modeItem = shuffleModeSubMenu.findItem(playMode == Playlist.PlayMode.SEQUENTIAL ? R.id
						.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatModeSubMenu = item.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem modeItem = repeatModeSubMenu.findItem(resId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the ones applySoundWithPermission passes; a grant sets that sound for
	 * pendingTrackIndex, a denial does nothing. The pending request is cleared afterwards in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.requestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, the manager's saved status picks the next step: EXPANDED expands
	 * again, SAVED reloads a playlist up to a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();

			LoadStatus status = Audio572330_PlaylistManager.readStatus(this);
			if (status == LoadStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == LoadStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * retainingInstance stays true until the next onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match those onCreate reads. The dialog's scroll offset is only captured while
	 * it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewBelow = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewBelow != null) {
				trackInfoScrollY = scrollViewBelow.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the player once, guarded by bindingInProgress, and to the cache service, registers
	 * the three local receivers, and refreshes the UI with what is known. onStop undoes each of
	 * these, so the screen only listens while started.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.mivorio.dev672877.app1011889.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev672877.app1011889.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter playerFilter = new IntentFilter("com.mivorio.dev672877.app1011889.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.mivorio.dev672877.app1011889.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.mivorio.dev672877.app1011889.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.mivorio.dev672877.app1011889.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.mivorio.dev672877.app1011889.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev672877.app1011889.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev672877.app1011889.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter managerFilter = new IntentFilter("com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter.addAction("com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds and unregisters what onStart set up.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio572330_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also resets bindingInProgress, so the next onStart binds again. A pending
		// bind is undone too.
		if (serviceBound || bindingInProgress) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		// The views are dropped so the next refresh looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * The vibrant colour, when present, paints the control bar; the muted colour goes to
	 * applyToolbarColors, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(mutedColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reconciles each playlist item's cache entry with the files present and with what the player
	 * is doing, in the background after the cache service connects. The result is TRUE when an
	 * entry changed, which makes onPostExecute redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Must be set before execute; doInBackground reads every field through it.
		 */
		Audio572330 activity;

		@Override
		protected final Object doInBackground(Object... args) {
			Boolean result = Boolean.valueOf(false);

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean wifi = NetworkState.isWifi();
				boolean online = NetworkState.isOnline();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// isCurrent only matters together with samePlaylist in the checks below.
					AudioItem currentAudioItem = (samePlaylist) ? activity.audioService.getCurrentItem() :
							AudioItem.empty();
					int count = activity.playlist.size();

					// The loop also ends early once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem == null) {
							continue;
						}

						String uri = audioItem.uri;
						boolean isCurrent = audioItem.isSameAs(currentAudioItem);

						if (activity.audioCacheService.containsItem(uri)) {
							CacheItem entry = activity.audioCacheService.getCacheItem(uri);

							// A retained entry stays retained only on Wi-Fi with its cached file
							// present; otherwise it is un-retained.
							if (entry.retained) {
								boolean retain = false;

								if (wifi) {
									if (activity.audioCacheService != null && entry.path != null &&
											entry.path.length() > 0) {
										retain = new File(activity.audioCacheService.getCachePath
												(entry.path)).exists();
									}
								}
								if (!retain) {
									activity.audioCacheService.setRetained(uri, false);
									result = Boolean.valueOf(true);
								}
							} else if (entry.state == CacheItem.State.DOWNLOADED) {
								boolean retain = false;

								if (wifi) {
									if (activity.audioCacheService != null && entry.path != null &&
											entry.path.length() > 0) {
										retain = new File(activity.audioCacheService.getCachePath
												(entry.path)).exists();
									}
								}
								if (retain) {
									activity.audioCacheService.setRetained(uri, true);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.State.NONE);
								}
								result = Boolean.valueOf(true);
							}
							CacheItem.State state = entry.state;

							// Queued entries start downloading when online, if the item can be
							// cached and is not live.
							if (online && state == CacheItem.State.QUEUED) {
								if (audioItem.isCacheable() && !audioItem.type.isLive()) {
									activity.audioCacheService.download(audioItem.uri);
								}
							} else if ((state == CacheItem.State.PLAYING || state == CacheItem
									.State.STREAMING) && (!samePlaylist || !isCurrent)) {
								activity.audioCacheService.setState(uri, CacheItem.State.STOPPED);
								result = Boolean.valueOf(true);
							}
						}
						// The current track's entry shows STREAMING, PLAYING or PAUSED; in any
						// other player state it is left alone and does not count as a change.
						if (samePlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(uri, CacheItem.State.STREAMING);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.State.PLAYING);
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(uri, CacheItem.State.PAUSED);
							} else {
								continue;
							}
							result = Boolean.valueOf(true);
						}
					}
				} else {
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem == null) {
							continue;
						}

						String uri = audioItem.uri;

						if (activity.audioCacheService.containsItem(uri)) {
							CacheItem entry = activity.audioCacheService.getCacheItem(uri);

							if (entry.retained) {
								boolean retain = false;

								if (wifi) {
									if (activity.audioCacheService != null && entry.path != null &&
											entry.path.length() > 0) {
										retain = new File(activity.audioCacheService.getCachePath
												(entry.path)).exists();
									}
								}
								if (!retain) {
									activity.audioCacheService.setRetained(uri, false);
									result = Boolean.valueOf(true);
								}
							} else if (entry.state == CacheItem.State.DOWNLOADED) {
								boolean retain = false;

								if (wifi) {
									if (activity.audioCacheService != null && entry.path != null &&
											entry.path.length() > 0) {
										retain = new File(activity.audioCacheService.getCachePath
												(entry.path)).exists();
									}
								}
								if (retain) {
									activity.audioCacheService.setRetained(uri, true);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.State.NONE);
								}
								result = Boolean.valueOf(true);
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return result;
		}

		/**
		 * Redraws only when the task was not cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean refresh = (Boolean) result;

			if (!isCancelled() && refresh.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
	 * current playlist with the saved modes, sync it into the service and redraw; LOADED also
	 * saves it and refreshes playback, EXPANDED stops the refresh animation. NOT_LOADED falls back
	 * to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced; true when the service has no playlist
				// or holds the old version of this one.
				boolean samePlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					samePlaylist = (servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getShuffleMode();
				Playlist newPlaylist = Audio572330_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					// samePlaylist can only be true with a service, so audioService is non-null
					// here.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					samePlaylist = (servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getShuffleMode();
				Playlist newPlaylist = Audio572330_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the refresh animation; other statuses are ignored.
				String statusString = intent.getStringExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// valueOf throws for a status name that is not a LoadStatus constant.
					LoadStatus status = LoadStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev672877.app1011889.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev672877.app1011889.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Updates the controls from player broadcasts, ignoring every broadcast while the service is
	 * not on this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev672877.app1011889.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.STATE");
				intent.getIntExtra("com.mivorio.dev672877.app1011889.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				// Preparing shows the service title with pause visible and the position reset;
				// Playing does a full refresh; Paused shows play and starts the blink; Stopped
				// resets the position and blanks the title unless it already reads no_track.
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
					default:
						break;
				}
				// The list redraws after every state change so row indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev672877.app1011889.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev672877.app1011889.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev672877.app1011889.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingTitle = intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while stopped, a real text is blanked instead unless
				// the title is null or already no_track.
				if (nowPlayingTitle == null || nowPlayingTitle.length() == 0) {
					nowPlayingTitle = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingTitle = "";
					}
				}
				setTrackTitle(nowPlayingTitle);
			} else if ("com.mivorio.dev672877.app1011889.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev672877.app1011889.broadcast.ERROR".equals(action)) {
				// A player error message replaces the title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
