/*
 * Shows a playlist in a RecyclerView and drives a bound AudioService from it, sending play, pause,
 * seek and mode commands and mirroring the service's state in the seek bar, time labels, title and
 * play/pause buttons. In onStart it binds the audio and cache services and registers three local
 * broadcast receivers, and onStop undoes each of these. Playlists that need expansion go through
 * Audio572337_PlaylistManager, which loads, expands or saves them off screen and hands the result
 * back through a static holder plus a broadcast. Setting a track as ringtone, notification or
 * alarm sound chains a write-settings check, a storage permission request and SetRingtoneService,
 * carrying the request across callbacks in pendingRequestCode and pendingTrackIndex. Track info is
 * fetched by a background task behind progress dialog 3 and then shown in dialog 2, while
 * CacheSyncTask reconciles cache entries with files on disk and with current playback.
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
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * Implements the click listener for the player controls and the adapter's track-selection and
 * context-menu callbacks, which is why refreshAdapter passes this activity to the adapter
 * constructor in three argument positions.
 */
public class Audio572337 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackListener, PlaylistAdapter.OnContextMenuListener {

    /**
     * Set in onCreate from R.id.recycler. playTrack, updatePlayerUi, the context actions and
     * AudioServiceReceiver read its adapter directly, so they rely on onCreate having found the
     * view.
     */
    protected RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;
    /**
     * The activity's own playlist. It is replaced by the manager's list when a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast arrives, or by the service's instance when onServiceConnected
     * finds both describe the same playlist. It stays null until one of those paths runs when the
     * list needs expansion, which is why most handlers test it.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved across recreation, reapplied by a posted
     * scrollTo once the description is set, and reset to 0 whenever fresh info arrives.
     */
    int trackInfoScrollY;
    /**
     * Values shown by dialog 2. The metadata listener or showTrackInfo writes them, the instance
     * state saves and restores them, and a null or empty value hides that row in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set true when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * True when the resource arrays say the playlist must be expanded through the playlist
     * manager. It decides whether onRestart reloads or re-expands and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item. When false, onCreateOptionsMenu removes the
     * item and clears refreshMenuItem.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show the refresh progress that came before the menu existed, so
     * onCreateOptionsMenu can replay it. It is saved in the instance state.
     */
    private boolean progressWhenReady;
    /**
     * When true, the next service connection or refreshAdapter pass starts track 0. onCreate sets
     * it false, and serving it clears it.
     */
    private boolean pendingRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Request code of a ringtone action in progress, mapped in ensureWritePermission: 1 ringtone,
     * 2 notification sound, 3 alarm sound, and -1 for none. Every dialog, activity-result and
     * permission callback of that flow clears it together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * This holds the row index of the track to use. The sound type comes from
     * pendingRequestCode. -1 means none.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new mode message replaces the shown text instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Set when cacheConnection connects. Context-menu cache actions call it directly when it is
     * non-null and otherwise send an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Created on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Keeps this initial value until applyThemeColors resolves a theme color or is given one.
     * secondaryColor starts at the same value.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last primary swatch color, applied as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * serviceBinding is set when bindService is called and cleared only in onStop. Together with
     * serviceBound it keeps onStart from issuing a second bind, and either flag makes onStop
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Used to save and restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * These flags gate the context-menu entries and their handlers. They start true and nothing in
     * this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the toolbar share action, separately from shareEnabled, which covers the per-track
     * menu entry.
     */
    private boolean shareMenuEnabled = true;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Visibility the next blinker tick applies. Each tick applies it and flips it, so the
     * current-time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Last text given to setTrackTitle. It is kept even when the view is not found, is saved
     * across recreation, and is compared with the no_track placeholder by updatePlayerUi and the
     * receiver.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appIndex = -1;
    /**
     * Created when the activity is constructed, so the runnables that task listeners post through
     * it run on that thread's looper, where the dialog changes happen.
     */
    private final Handler handler = new Handler();
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, refreshes the player, and restarts
        // blinking when this playlist is paused in the service. If the service holds a non-empty
        // list for the same playlist, that instance replaces the local one, so both share the
        // current index and state. If the service holds no list or an empty one, the local list is
        // handed to it. A different non-empty list is left alone, and then any autoplay or pending
        // refresh is served.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 and autoplay off accompany each handover of a playlist to
                        // the service here, as in playTrack and the context actions.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.updatePlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Now start playing if desired
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack is consumed once, so a later reconnect does not start the same
                    // row again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators use the same getters as the menu, which read the saved preference
            // before the playlist or the service.
            Playlist.PlayMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cache data and index file names are set as soon as the service connects. Only
            // the file that is merged in and deleted carries this activity's name.
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio572337_cache.dat");
            // A new sync task is built for each connection because an AsyncTask instance can be
            // executed only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio572337.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheApi = null;
        }
    };
    /**
     * Tick action for the current-time label. Blinker decides when ticks happen, and stopBlinking
     * forces the label back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and the time label, then reposts itself after
     * 1000 ms while the service is playing. Polling therefore stops by itself once playback pauses
     * or stops. updatePlayerUi starts the chain, and a position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar == null) return;

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String timeText = TimeFormatter.format(position);
                setCurrentTime(timeText);
            } else {
                seekBar.setProgress(position);
                String timeText = "0:00";
                setCurrentTime(timeText);
            }

            boolean playing = audioService.isPlaying();
            if (playing) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1. It is played once both the
     * service and the playlist are ready.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    /**
     * Shared by all instances. isParentReachable asks it with the key material.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    private static boolean initialized = true;
    /**
     * Item whose info is being fetched. Non-null means dialog 3 is running. It is saved in the
     * instance state, so onCreate knows a fetch was in flight.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    MetadataTask trackInfoTask;
    /**
     * Text the stream status task reported on failure. isNewHtml compares a value with it, and it
     * is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be shown. Its OK button or a cancel clears it, and onCreate uses
     * it to ask for a fresh playlist load.
     */
    boolean showingTrackInfo;
    private AudioCacheApi cacheApi;

    /**
     * Lower-cases the activity type and appends _event, giving audio_event.
     */
    private static String getEventName() {
        String activityType = "Audio".toLowerCase();
        return activityType + "_event";
    }

    /**
     * Puts the playlist in the manager's static holder before starting the SAVE action, so it is
     * there by the time the service handles the intent. The file name matches the one loadPlaylist
     * and expandPlaylist use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.action.SAVE", null, this, Audio572337_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME", "Audio572337_playlist.json");
        Audio572337_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load Audio572337_playlist.json. maxAgeMillis goes in the
     * MAX_AGE_MILLISECS extra: onCreate passes 0 while track info is showing and one day
     * otherwise, and onRestart passes one day. The answer comes as PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.action.LOAD", null, this, Audio572337_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME", "Audio572337_playlist.json");
        intent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a base playlist from the stored path and the current modes, parks it in the manager's
     * holder, and sends the four resource-array ids so the manager expands the tracks and saves
     * the result. The refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio572337_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio572337/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist adaptedPlaylist = builder.build();
        Audio572337_PlaylistManager.setLoadedPlaylist(adaptedPlaylist);
        intent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILES_RES_ID", R.array.Audio572337_track_files);
        intent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio572337_track_titles);
        intent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio572337_track_descriptions);
        intent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio572337_track_types);
        intent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME", "Audio572337_playlist.json");
        intent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then scrolls back to the
     * saved row. With both playlist and service present it serves a pending request, playing only
     * if the service is starting or is paused on another playlist. For example, autoPlayTrack 2
     * with the service paused on this same list plays nothing, yet autoPlayTrack becomes -1 and
     * pendingRefresh false. With neither request set, it returns and leaves pendingRefresh alone.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio572337));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.updatePlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist == null) return;
        if (audioService == null) return;

        if (autoPlayTrack >= 0) {
            boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStarting() || (audioService.isPaused() && !currentList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (pendingRefresh) {
            boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStarting() || (audioService.isPaused() && !currentList)) {
                playTrack(0);
            }
        } else {
            return;
        }
        pendingRefresh = false;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, and stores
     * the mode name under REPEAT_MODE so getRepeatMode reads it back first. A null or empty
     * message skips the toast, which the options-menu path uses.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Named preferences file holding the repeat and shuffle modes. It is separate from the
     * per-activity getPreferences store used for the list position.
     */
    private SharedPreferences getPrefs() {
        String preferencesFile = "com.mivorio.dev672877.app1011889.AudioActivity";
        return getSharedPreferences(preferencesFile, Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Since loadRepeatMode returns OFF when nothing is stored, the
     * playlist and service fallbacks apply only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;

        mode = loadRepeatMode();
        if (mode != null) return mode;

        if (playlist != null) {
            return playlist.repeatMode;
        }

        if (audioService != null) {
            return audioService.getRepeatMode();
        }

        return Playlist.RepeatMode.OFF;
    }

    /**
     * An unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Get saved mode, if any
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(name);
        }

        return null;
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when switching to SHUFFLE. The
     * service's list gets the mode too, but it is reshuffled only when hasSameTracks says its
     * tracks differ from the local list's. The mode is then saved under PLAYLIST_MODE for
     * getShuffleMode.
     */
    private void setShuffleMode(Playlist.PlayMode mode, String message) {
        if (playlist != null) {
            playlist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                boolean sameList = (playlist != null) && serviceList.hasSameTracks(playlist);
                if (!sameList) {
                    serviceList.shuffle();
                }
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

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, then service. With preferences
     * present the saved mode or its SEQUENTIAL default is always returned.
     */
    private Playlist.PlayMode getShuffleMode() {
        Playlist.PlayMode mode;

        // Get saved mode, if any
        mode = loadShuffleMode();
        if (mode != null) return mode;

        if (playlist != null) {
            return playlist.playMode;
        }

        if (audioService != null) {
            return audioService.getPlayMode();
        }

        return Playlist.PlayMode.SEQUENTIAL;
    }

    private Playlist.PlayMode loadShuffleMode() {
        // Get saved mode, if any
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored string must be a PlayMode constant name. valueOf throws otherwise.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name());
            return Playlist.PlayMode.valueOf(name);
        }

        return null;
    }

    /**
     * SEQUENTIAL draws the shuffle icon tinted with secondaryColor. SHUFFLE keeps the current
     * drawable and tints it primaryColor. Any other mode is drawn like SEQUENTIAL and returns
     * early.
     */
    private void updateShuffleIndicator(Playlist.PlayMode mode) {
        int color;
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle == null) return;

        switch (mode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. ALL_TRACKS
     * first sets a colorPrimary filter, but the filter after the switch replaces it, so ONE_TRACK
     * and ALL_TRACKS end in primaryColor and OFF in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat == null) return;

        switch (mode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Below API 23 there is no separate grant and the result is true. From M onward,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean permitted = true;
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        }

        return permitted;
    }

    /**
     * A missing TelephonyManager counts as telephony present, and only PHONE_TYPE_NONE counts as
     * none. The result hides the ringtone menu entry and blocks ringtones in setAsRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Expands the refresh action view if the menu item exists. Otherwise it records the request in
     * progressWhenReady, which onCreateOptionsMenu replays.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a later menu creation does not show the progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * statusText is stored before the view lookup, so the text survives even when the view is not
     * yet inflated. The view is cached and looked up again after onStop or playTrack clear it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Compares playlists only, not playback state, so a paused or stopped service still counts as
     * playing this list.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null) return false;
        if (playlist == null) return false;

        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
    }

    private void setCurrentTime(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * A null or empty message shows nothing. Otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Does nothing until setCurrentTime has looked up the current-time view. After that it stops
     * ticks and leaves the label visible.
     */
    private void stopBlinking() {
        if (blinker == null) return;
        if (currentTimeView == null) return;

        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * The same listener handles both buttons and tells them apart by its which argument.
     * cancelListener covers a back press or a touch outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending action, then asks the user to open the system write-settings screen for
     * this package. OK launches it with request code 50, which onActivityResult handles. Cancel,
     * any other button or a dismissal clears the pending pair, so nothing runs later.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev672877.app1011889"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Second step of the ringtone flow. If storage writing is already granted, it runs
     * setAsRingtone at once for code 1, 2 or 3 and clears the pending pair. Otherwise it requests
     * the permission under the same code, first showing an explanation when the platform advises
     * one. onRequestPermissionsResult finishes the job.
     */
    private void ensureWritePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int resultPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (resultPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode at click time, which equals requestCode
                                // because it was set on entry.
                                ActivityCompat.requestPermissions(Audio572337.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Refuses with a toast when external storage is not mounted, when there is no playlist or the
     * index is invalid, and for live streams. A ringtone also needs telephony, while notification
     * and alarm sounds do not. Otherwise SetRingtoneService gets the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                boolean validIndex = playlist.isValidIndex(trackIndex);
                if (validIndex) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        if (hasTelephony || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev672877.app1011889.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev672877.app1011889.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev672877.app1011889.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            int messageResId = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
     * service holds this playlist, so playback of another list leaves Play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible;
        if (playing) {
            visible = isPlayingThisPlaylist();
        } else {
            visible = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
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
     * Moves the local current index, then looks the item up through the adapter and stops if there
     * is none. With a service, it hands over this playlist and sends the play action with the row
     * index, then binds if not yet bound or refreshes the UI. Without a service only the local
     * index moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev672877.app1011889.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // Bind to Service if not already bound
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts. Read-only and other states return false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // Moves the service's playlist over to a newly loaded one, keeping the current track where possible
    private void syncServicePlaylist(Playlist source) {
        if (audioService != null && source != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetSequence();
                // When the service list matches the local one, no index is remapped. A service
                // list for another playlist makes the method return without handing source over.
                // For the same playlist, the service's index is kept while it still holds the
                // playing item, otherwise the item is searched in source by identity and then by
                // uri. Example: index 4 no longer holds it, source.indexOf finds it at 6, and
                // source's current index becomes 6.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(source)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = source.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = source.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // -1 or an index past the end is not applied, and source keeps its own current
                    // index.
                    if (source.isValidIndex(currentIndex)) {
                        source.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service has a list, including the
                // match case.
                source.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no list, and source is then handed over unchanged.
            audioService.setPlaylist(source);
            audioService.startIndex = 0;
        }
    }

    /**
     * Negative positions are ignored. Any other row plays at once through playTrack.
     */
    @Override
    public void onTrackSelected(int i) {
        if (i < 0) return;

        playTrack(i);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The action goes in the group id and the row in the item id: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected decodes the same pairs. Track info is
     * offered only for an existing item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;

        item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the title plus an optional bracketed list of artist, album and year joined by commas,
     * and appends the uri for remote items. Example: title Song, artist A, no album, year 1999
     * gives Song (A, 1999), and as a remote item a space and its uri follow. With no title the uri
     * alone is used, and a null item gives an empty title. The result is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title = track + " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                } else {
                    title = track;
                }

                if (item.isRemote()) {
                    String link = item.uri;
                    if (title.length() > 0) {
                        title += " " + link;
                    } else {
                        title = link;
                    }
                }
            } else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Only request 50, from the write-settings screen, is handled here. If the grant now exists
     * and an action is pending, the flow moves on to the storage-permission step. Otherwise the
     * pending pair is cleared. Every result still reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1) {
                        if (pendingTrackIndex != -1) {
                            ensureWritePermission(pendingRequestCode, pendingTrackIndex);
                        }
                    }
                } else {
                    pendingRequestCode = -1;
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
     * Codes 1 to 3 belong to the ringtone flow. A grant runs setAsRingtone with the stored row,
     * and a denial or an empty result does nothing. The pending pair is cleared after every
     * result, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the music controls, wires the buttons, and restores the track-info and menu state
     * from the bundle. The playlist then comes one of three ways. If the manager is busy, only the
     * flags are recomputed and an expansion shows progress. If the list needs expansion, the saved
     * copy is requested. Otherwise the list is built from resources and the adapter filled at
     * once. The volume stream, ad banner, rotation and theme colors are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio572337_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset. The value is later passed to AppInfo.getTitleForIndex for the share text.
        if (appIndex == -1) {
            appIndex = AppInfo.getDefaultIndex(this);
        }

        boolean showing = false;

        if (savedInstanceState != null) {
            Bundle state = savedInstanceState;

            // showing also turns true when a fetch was in flight, so the load below asks for a
            // zero max age just as when the dialog was open.
            showing = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showing;
            lastBadHtml = state.getString("LastBad7Html");
            gettingTrackInfo = state.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) showing = true;

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read on every creation. refreshAdapter or onServiceConnected consumes it once.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // While the manager is still loading or expanding, no second request is sent, and its
        // broadcast will deliver the list.
        if (!Audio572337_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio572337_track_types, R.array.Audio572337_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                if (showingTrackInfo || showing) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio572337/playlist_1";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio572337_track_files, R.array.Audio572337_track_titles, R.array.Audio572337_track_descriptions, R.array.Audio572337_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            // After recreation the restored flags are kept, and only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio572337_track_types, R.array.Audio572337_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio572337_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this load into the same container.
        AdManager.loadBanner(this, container);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means the colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio572337_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Keeps or removes the share and refresh items. It stores the refresh item so later progress
     * requests can expand it, and it replays a request deferred before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens. Any mode
     * other than SEQUENTIAL counts as shuffle on, and unknown repeat modes fall back to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlayMode mode = getShuffleMode();
                int menuItemId;
                if (mode == Playlist.PlayMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = shuffleMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id carries the row position and the group id the action, as built in
     * onCreateTrackContextMenu. Groups 11 to 19 use the same scheme for cache and player actions. An id
     * of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index;

        index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group) {
            // Remembers the item and opens progress dialog 3. onPrepareDialog starts the fetch for
            // it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Without write-settings access the flow starts at the system settings screen.
            // Otherwise it goes straight to the storage-permission step.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureWritePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureWritePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureWritePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // The share text is built from the row's item. If it comes out empty, the app title
            // from appIndex is used instead.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                String appTitle = AppInfo.getTitleForIndex(this, appIndex);
                                message = getString(R.string.listening_to, appTitle);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download then play, only for cacheable items that are not live. The play intent
            // carries the row, player type 0, the playlist id, the manager prefix and a pending
            // load intent for this playlist's file. It goes to the cache service as the autoplay
            // intent. Each PendingIntent takes its own code from RequestCodes.next(), so they do
            // not replace one another.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;

                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev672877.app1011889.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev672877.app1011889.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev672877.app1011889.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.mivorio.dev672877.app1011889.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev672877.app1011889.extra.PLAYLIST_MANAGER_PREFIX", Audio572337_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev672877.app1011889.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio572337_PlaylistManager.createLoadIntent(this, "Audio572337_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev672877.app1011889.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev672877.app1011889.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev672877.app1011889.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev672877.app1011889.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev672877.app1011889.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            } else {
                                cacheService.downloadWithOptions(audioItem.uri, false, true, playPendingIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only. A bound cache service is called directly, otherwise a DOWNLOAD intent
            // with autoplay false is sent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev672877.app1011889.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev672877.app1011889.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev672877.app1011889.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service. Without it nothing happens.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pauses only when the service holds this playlist and the row is its current track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    String actionStr = audioService.getPauseAction();
                    Intent intent = new Intent(actionStr, null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Stops only under the same condition as pause.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    String actionStr = audioService.getStopAction();
                    Intent intent = new Intent(actionStr, null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the current track of this playlist the service seeks to 0. In both branches a
            // present cache service gets priority 0 for the row's uri, and the list is redrawn
            // only when one of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPriority(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // A bound cache service deletes directly, otherwise a DELETE intent is sent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev672877.app1011889.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev672877.app1011889.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Play sends the local current index, or 0 with no playlist, after handing over the playlist.
     * Prev and Next go through the service only when it holds this playlist, otherwise they move
     * the local cursor and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        Playlist.RepeatMode mode;
        if (view == null) return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index is passed on as the playlist reports it, which can be -1 when nothing
                // is current.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev672877.app1011889.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev672877.app1011889.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                String actionStr = audioService.getPauseAction();
                Intent pauseIntent = new Intent(actionStr, null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                String actionStr = audioService.getStopAction();
                Intent stopIntent = new Intent(actionStr, null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                String actionStr = audioService.getPrevAction();
                Intent prevIntent = new Intent(actionStr, null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                String actionStr = audioService.getNextAction();
                Intent nextIntent = new Intent(actionStr, null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.Trigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.PlayMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlayMode.SEQUENTIAL) {
                shuffleMode = Playlist.PlayMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, message);
            } else {
                shuffleMode = Playlist.PlayMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, message);
            }
        } else if (viewId == R.id.indicator_repeat) {
            mode = getRepeatMode();
            String message;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, message);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, message);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Share uses the service's current title, skipping the no_track placeholder, plus the uri of a
     * remote item. Without a service track it describes the local current item, and if that yields
     * nothing it shares the app title. The shuffle items leave handled false, so the superclass
     * also sees them, and the repeat items are consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        handled = false;

        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            String message = "";
            String title;
            if (audioService != null && audioService.hasTrack()) {
                title = audioService.getTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
            } else if (playlist != null) {
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(audioItem);
                }
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppInfo.getTitleForIndex(this, appIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The row is saved before expanding, so refreshAdapter can restore it when the
            // expanded list arrives.
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            // This item only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                String actionStr = audioService.getStopAction();
                Intent stopIntent = new Intent(actionStr, null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.PlayMode shuffleMode = Playlist.PlayMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            Playlist.PlayMode shuffleMode = Playlist.PlayMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            } else {
                handled = false;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 2 fills each metadata row from the trackInfo fields and hides heading, divider and
     * text when a value is empty. Dialog 3 starts the fetch for gettingTrackInfo: live items read
     * the stream status, assets are tagged from the bundled file, and other items are tagged
     * remotely. Each path closes dialog 3 on the handler thread before dialog 2 opens.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView descriptionText;
        View descriptionHeading;
        View descriptionLine;
        TextView shoutcastText;
        View shoutcastHeading;
        View shoutcastLine;
        TextView yearText;
        View yearHeading;
        View yearLine;
        TextView albumText;
        View albumHeading;
        View albumLine;
        TextView artistText;
        View artistHeading;
        View artistLine;
        String title;
        TextView titleText;

        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            title = trackInfoTitle;
                            // A null or empty title shows the track_has_no_title text instead of a
                            // blank line.
                            if ((title == null) || (title.length() <= 0)) {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleText.setText(title);
                        }

                        artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        artistLine = trackInfoView.findViewById(R.id.artist_line);
                        artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                            if (artistLine != null) artistLine.setVisibility(View.GONE);
                            if (artistText != null) artistText.setVisibility(View.GONE);
                        }

                        albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        albumLine = trackInfoView.findViewById(R.id.album_line);
                        albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                            if (albumLine != null) albumLine.setVisibility(View.GONE);
                            if (albumText != null) albumText.setVisibility(View.GONE);
                        }

                        yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        yearLine = trackInfoView.findViewById(R.id.year_line);
                        yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                            if (yearLine != null) yearLine.setVisibility(View.GONE);
                            if (yearText != null) yearText.setVisibility(View.GONE);
                        }

                        shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                        }

                        descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is posted so it runs after the new text has been laid
                                // out and the content has its height.
                                if (scrollView != null) scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        } else {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    // A status read starts only when isNewHtml says the uri differs from the last
                    // failure text. Otherwise an empty status is shown at once.
                    if (item.type.isLive()) {
                        boolean newHtml = isNewHtml(item.uri);
                        if (newHtml) {
                            gettingTrackInfo = item;
                            ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onStatusRead(ShoutcastStatus status) {
                                    showTrackInfo(item, status);
                                }

                                @Override
                                public void onStatusFailed(String html) {
                                    lastBadHtml = html;
                                    showTrackInfo(item, ShoutcastStatus.empty());
                                }
                            };

                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastStatus.empty());
                        }
                    } else {
                        gettingTrackInfo = item;

                        // Both tag tasks report through this listener. The dialog work is posted
                        // to the handler so it runs on the activity's thread.
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onTagsRead(final String title, final String artist,
                                                         final String album, final String year) {
                                trackInfoTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            // An empty tag title falls back to the playlist's
                                            // title for the item.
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
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetTagTask task = new AssetTagTask(listener);
                            trackInfoTask = task;
                            try {
                                String name = item.uri;
                                String folder = playlist.folder;
                                String path;
                                // The asset path is the playlist folder joined with the item uri,
                                // or the bare uri when the folder is empty. Example: folder music
                                // and uri a.mp3 open music/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + name;
                                } else {
                                    path = name;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the progress dialog removed, and no info dialog follows.
                                e.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                // Run on UI
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTagTask task = new RemoteTagTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Run on UI
                    if (handler != null) {
                        // With no item to fetch, the progress dialog is removed right away.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Id 2 is the track info sheet built around a freshly inflated view kept in trackInfoView, and
     * id 3 is an indeterminate progress dialog. Cancelling 3 while a task runs cancels the task,
     * forgets the item and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                dialog = trackInfoDialog;
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);

                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            gettingTrackInfo = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. Null counts as not new.
     */
    private boolean isNewHtml(String html) {
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the fetch state, then on the handler thread swaps dialog 3 for dialog 2. A real
     * status puts its song title under the item title after two line breaks and builds a five-line
     * block: online or offline, current and unique listeners, peak, maximum and bitrate. With the
     * empty status the block stays empty. Artist, album and year are blanked, and the description
     * comes from the item.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        // Run on UI
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");

                    String description;
                    if (status != null && status != ShoutcastStatus.empty()) {
                        String title = status.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + status.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String onlineText;
                        // A streamStatus of 0 shows offline, and any other value shows online.
                        if (status.streamStatus != 0) {
                            onlineText = getString(R.string.metadata_status_online);
                        } else {
                            onlineText = getString(R.string.metadata_status_offline);
                        }
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                status.currentListeners, status.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, status.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, status.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, status.bitrate);

                        description = onlineText + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }

                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves everything onCreate reads back: the in-flight item, last failure text, dialog flag and
     * fields, menu flags and status text. The scroll offset is taken from the live view and
     * written only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with the START action and player type 0 unless already bound or binding,
     * binds the cache service, and registers each of the three local receivers if it is not
     * registered yet. updatePlayerUi runs now and again when the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Bind service if not bound
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                Intent bindIntent = new Intent("com.mivorio.dev672877.app1011889.audio.action.START", null, this, AudioService.class);
                bindIntent.putExtra("com.mivorio.dev672877.app1011889.extra.PLAYER_TYPE", 0);
                bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Five service actions are accepted: state, now-playing text, position, track change
            // and errors.
            String action = "com.mivorio.dev672877.app1011889.broadcast.STATE_CHANGED";
            IntentFilter filter = new IntentFilter(action);

            action = "com.mivorio.dev672877.app1011889.broadcast.NOW_PLAYING_TEXT_CHANGED";
            filter.addAction(action);

            action = "com.mivorio.dev672877.app1011889.broadcast.POSITION_CHANGED";
            filter.addAction(action);

            action = "com.mivorio.dev672877.app1011889.broadcast.TRACK_CHANGED";
            filter.addAction(action);

            action = "com.mivorio.dev672877.app1011889.broadcast.ERROR";
            filter.addAction(action);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            String action = "com.mivorio.dev672877.app1011889.SetRingtoneService.RINGTONE_SET";
            IntentFilter filter = new IntentFilter(action);

            action = "com.mivorio.dev672877.app1011889.SetRingtoneService.ERROR";
            filter.addAction(action);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // These action names carry the same activity prefix as the actions sent in
            // savePlaylist, loadPlaylist and expandPlaylist.
            String action = "com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter filter = new IntentFilter(action);

            action = "com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter.addAction(action);

            action = "com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter.addAction(action);

            action = "com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter.addAction(action);

            action = "com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.broadcast.ERROR";
            filter.addAction(action);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * When the service holds this playlist, the seek bar is enabled and sized to the duration, the
     * title and times are filled, polling starts if playing, and user drags seek the service.
     * Otherwise the bar is disabled at 0, both times read 0:00, the title becomes the placeholder,
     * Play shows and the time label stops blinking. Only that idle branch redraws the list.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // Allow service to provide title if we have no local title
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getTitle();
                    setTrackTitle(title);
                }

                int position = audioService.getPosition();
                String current;
                if (position != -1) {
                    seekBar.setProgress(position);
                    current = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    current = "0:00";
                }
                setCurrentTime(current);

                position = audioService.getDuration();
                String total;
                if (position != -1) {
                    total = TimeFormatter.format(position);
                } else {
                    total = "0:00";
                }
                setTotalTime(total);

                boolean playing = audioService.isPlaying();
                if (playing) {
                    // progressRunnable takes over from here with one update per second.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The label follows the drag, and the service seeks only
                    // while it still holds this playlist.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTime(timeText);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);

            return;
        }

        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * name and current index, in this activity's private preferences. playbackState must be
     * non-null because its name is taken.
     */
    private void saveListPosition() {
        if (layoutManager == null) return;

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    AudioService.PlaybackState state = playlist.playbackState;
                    String stateName = state.name();
                    editor.putString("playerState", stateName);

                    int currentTrack = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrack);
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the saved row, or row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        int firstVisible = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            firstVisible = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * For an expandable playlist, the manager's last status decides: EXPANDED starts a new
     * expansion and SAVED a reload with a one-day max age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        boolean needExpand;

        super.onRestart();

        needExpand = playlistExpandable;
        if (needExpand) {
            AdManager.resume();
            LoadStatus loadStatus = Audio572337_PlaylistManager.readStatus(this);
            if (loadStatus == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The row is stored here so the restore in refreshAdapter finds it on the way back.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers so onStart sets them up
     * again. The cached title view and seek bar are dropped because they are looked up again
     * later, and the refresh progress is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio572337_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again. A pending bind is undone too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any track info fetch and forgets its item, then drops the service reference, which
     * onServiceDisconnected leaves in place.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, container);
    }

    /**
     * With -1 the primary color is the toolbar theme's primary text color, and otherwise the given
     * color is used. The secondary color starts equal to it and becomes the theme's secondary text
     * color when a theme exists. Play, pause, prev, next, the title and both time labels take the
     * primary color, and the shuffle and repeat indicators the secondary.
     */
    private void applyThemeColors(int themeColor) {
        int resId;

        if (themeColor == -1) {
            int attrId = R.attr.toolbar_theme;
            resId = ThemeUtils.getThemeResId(this, attrId);
            if (resId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getStyledContext(this, resId));
            }
        } else {
            primaryColor = themeColor;
        }
        secondaryColor = primaryColor;

        int attrId = R.attr.toolbar_theme;
        resId = ThemeUtils.getThemeResId(this, attrId);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyledContext(this, resId), primaryColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;

        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * A colorPrimary of -1 leaves the controls' background alone. The secondary swatch becomes the
     * control color, or, when it is -1, the theme lookup runs.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorSecondary) {
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(colorSecondary);
    }

    /**
     * Makes one pass over the playlist in the background, aligning cache entries with files and
     * playback, and redraws the list afterwards if any entry changed. It reads the activity's
     * fields through activity, which must be set before execute, and a cancelled task skips the
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio572337 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // For each cached item, a retained entry loses retention unless on Wi-Fi with a
            // non-empty path whose file exists. A DOWNLOADED entry is retained when those hold and
            // is set to NONE otherwise. With a service present the pass also starts queued
            // downloads when online, clears PLAYING or STREAMING marks from items that are not
            // current, and marks the current item STREAMING, PLAYING or PAUSED.
            boolean changed;
            String uri;
            boolean isCurrentItem;
            int count;
            AudioItem item;
            int index;
            CacheItem cacheItem;
            CacheItem.State cacheState;

            changed = false;
            if (activity.playlist != null) {
                if (activity.cacheService != null) {
                    boolean wifi = NetworkState.isWifi();
                    boolean connected = NetworkState.isOnline();
                    if (activity.audioService != null) {
                        boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        AudioItem current;
                        // When the service is on another playlist, current is AudioItem.empty(),
                        // and the current-item checks below also need sameList.
                        if (sameList) {
                            current = activity.audioService.getCurrentItem();
                        } else {
                            current = AudioItem.empty();
                        }
                        count = activity.playlist.size();
                        // isCancelled is checked for each row, so the cancel in onStop ends the
                        // pass early.
                        for (index = 0; index < count && !isCancelled(); index++) {
                            item = activity.playlist.getItem(index);
                            if (item != null) {
                                uri = item.uri;
                                isCurrentItem = item.isSameAs(current);

                                if (activity.cacheService.containsItem(uri)) {
                                    cacheItem = activity.cacheService.getCacheItem(uri);
                                    if (cacheItem.retained) {
                                        boolean fileReady = wifi && (activity.cacheService != null);
                                        if (fileReady) {
                                            String name = cacheItem.path;
                                            fileReady = (name != null) && (name.length() > 0);
                                        }
                                        if (fileReady) {
                                            String name = cacheItem.path;
                                            String path = activity.cacheService.getCachePath(name);
                                            File file = new File(path);
                                            fileReady = file.exists();
                                        }

                                        if (!fileReady) {
                                            activity.cacheService.setRetained(uri, false);
                                            changed = true;
                                        }
                                    } else {
                                        cacheState = cacheItem.state;
                                        if (cacheState == CacheItem.State.DOWNLOADED) {
                                            boolean fileReady = wifi && (activity.cacheService != null);
                                            if (fileReady) {
                                                String name = cacheItem.path;
                                                fileReady = (name != null) && (name.length() > 0);
                                            }
                                            if (fileReady) {
                                                String name = cacheItem.path;
                                                String path = activity.cacheService.getCachePath(name);
                                                File file = new File(path);
                                                fileReady = file.exists();
                                            }

                                            if (fileReady) {
                                                activity.cacheService.setRetained(uri, true);
                                            } else {
                                                activity.cacheService.setState(uri, CacheItem.State.NONE);
                                            }
                                            changed = true;
                                        }
                                    }
                                    cacheState = cacheItem.state;

                                    // Queued items download only while online, and only when
                                    // cacheable and not live.
                                    if (connected && (cacheState == CacheItem.State.QUEUED)) {
                                        if (item.isCacheable()) {
                                            if (!item.type.isLive()) {
                                                activity.cacheService.download(item.uri);
                                            }
                                        }
                                    } else if ((cacheState == CacheItem.State.PLAYING) || (cacheState == CacheItem.State.STREAMING)) {
                                        // A playing mark is cleared when the service is on another
                                        // playlist or this row is not the current item.
                                        if (!sameList || !isCurrentItem) {
                                            activity.cacheService.setState(uri, CacheItem.State.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }

                                // The current item is marked on every pass while playing or
                                // paused, so changed is true then and the list is redrawn each
                                // time.
                                if (sameList) {
                                    if (isCurrentItem) {
                                        if (activity.audioService.isPlaying()) {
                                            if (activity.audioService.isStreaming()) {
                                                activity.cacheService.setState(uri, CacheItem.State.STREAMING);
                                            } else {
                                                activity.cacheService.setState(uri, CacheItem.State.PLAYING);
                                            }
                                            changed = true;
                                        } else if (activity.audioService.isPaused()) {
                                            activity.cacheService.setState(uri, CacheItem.State.PAUSED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a service only the file checks run. Queued downloads and
                        // playback marks are left alone.
                        count = activity.playlist.size();
                        for (index = 0; index < count && !isCancelled(); index++) {
                            item = activity.playlist.getItem(index);
                            if (item != null) {
                                uri = item.uri;

                                if (activity.cacheService.containsItem(uri)) {
                                    cacheItem = activity.cacheService.getCacheItem(uri);
                                    if (cacheItem.retained) {
                                        boolean fileReady = wifi && (activity.cacheService != null);
                                        if (fileReady) {
                                            String name = cacheItem.path;
                                            fileReady = (name != null) && (name.length() > 0);
                                        }
                                        if (fileReady) {
                                            String name = cacheItem.path;
                                            String path = activity.cacheService.getCachePath(name);
                                            File file = new File(path);
                                            fileReady = file.exists();
                                        }

                                        if (!fileReady) {
                                            activity.cacheService.setRetained(uri, false);
                                            changed = true;
                                        }
                                    } else {
                                        cacheState = cacheItem.state;
                                        if (cacheState == CacheItem.State.DOWNLOADED) {
                                            boolean fileReady = wifi && (activity.cacheService != null);
                                            if (fileReady) {
                                                String name = cacheItem.path;
                                                fileReady = (name != null) && (name.length() > 0);
                                            }
                                            if (fileReady) {
                                                String name = cacheItem.path;
                                                String path = activity.cacheService.getCachePath(name);
                                                File file = new File(path);
                                                fileReady = file.exists();
                                            }

                                            if (fileReady) {
                                                activity.cacheService.setRetained(uri, true);
                                            } else {
                                                activity.cacheService.setState(uri, CacheItem.State.NONE);
                                            }
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev672877.app1011889.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev672877.app1011889.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's held playlist, reapply the saved modes, hand it
     * to the service and redraw. LOADED also saves it again and restarts blinking for a paused
     * service, while EXPANDED hides the refresh progress. NOT_LOADED falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean currentList = true;
                // Since && binds tighter than ||, currentList is false with no service or when the
                // service holds a different non-null list, and a service with no list counts as
                // current. It is computed before playlist is replaced, so it compares against the
                // previous local list.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    currentList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio572337_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The modes were read from preferences before the swap, so they override
                    // whatever the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // syncServicePlaylist can return without handing the list over, so a service
                    // that was on the previous local list gets it here.
                    if (currentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentList = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    currentList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio572337_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The progress is hidden even when the manager held no list.
                hideRefreshAction();

            } else if ("com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String EXTRA_STATUS = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.STATUS";
                String statusName = intent.getStringExtra(EXTRA_STATUS);
                // The STATUS extra must be a LoadStatus name, or valueOf throws. Only
                // ERROR_EXPANDING has an effect, which is hiding the refresh action.
                if (statusName != null) {
                    LoadStatus loadStatus = LoadStatus.valueOf(statusName);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is on another playlist. STATE_CHANGED maps the
     * service state to the controls and then redraws the list. POSITION_CHANGED moves the seek
     * bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist) {
                return;
            }

            if ("com.mivorio.dev672877.app1011889.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.STATE");
                intent.getIntExtra("com.mivorio.dev672877.app1011889.extra.PLAYER_TYPE", 0);

                // STATE must be a PlaybackState constant name. A missing extra makes valueOf throw
                // NullPointerException, and an unknown name throws IllegalArgumentException.
                AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(state);
                switch (stateValue) {
                    // Preparing shows the service title, switches to the Pause button, stops
                    // blinking and resets the progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getTitle();
                            setTrackTitle(title);
                        }

                        // Change pause/play icons from play to pause
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        // updatePlayerUi returns before touching the buttons when the seek bar
                        // view is not found, so the buttons are also set here.
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            // seekBar is looked up again here because onStop clears it.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // We only want to allow clearing the status if it doesn't exactly match the place holder text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Paused:
                        // Paused shows Play and starts the blinker on the current-time label.
                        updatePlayPauseButtons(false);

                        // Blink the current time
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev672877.app1011889.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                String timeText;

                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    position = intent.getIntExtra("com.mivorio.dev672877.app1011889.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                    setCurrentTime(timeText);
                }

            } else if ("com.mivorio.dev672877.app1011889.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev672877.app1011889.extra.NOW_PLAYING_TEXT";
                String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // A null or empty text becomes the no_track placeholder.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && (!statusText.equals(getString(R.string.no_track)))) {
                    // Clear the title while stopped
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);

            } else if ("com.mivorio.dev672877.app1011889.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev672877.app1011889.broadcast.ERROR".equals(action)) {
                final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev672877.app1011889.extra.ERROR_MESSAGE";
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // A null message leaves the title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
