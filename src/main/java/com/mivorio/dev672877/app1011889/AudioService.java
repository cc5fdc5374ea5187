package com.mivorio.dev672877.app1011889;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The service that plays a playlist. The screens bind to it (action START) to read its state and
 * hand it their playlist, and start it with the play, pause, stop, previous and next actions; it
 * tells them what happens by local broadcasts. Each track is played by a MediaPlayer: an asset
 * track from the playlist's asset folder, a remote file or a live stream from its URL. When a
 * track ends the playlist moves on as its repeat and play modes say. While a track plays the
 * service runs in the foreground with a notification.
 * <p>
 * The playlist managers tell it of every playlist they load or expand, from their worker threads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The states of the player, sent by name in the state broadcasts. */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    public static final String ACTION_START = "com.mivorio.dev672877.app1011889.audio.action.START";
    public static final String ACTION_PLAY = "com.mivorio.dev672877.app1011889.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev672877.app1011889.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev672877.app1011889.audio.action.STOP";
    public static final String ACTION_PREV = "com.mivorio.dev672877.app1011889.audio.action.PREV";
    public static final String ACTION_NEXT = "com.mivorio.dev672877.app1011889.audio.action.NEXT";

    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev672877.app1011889.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev672877.app1011889.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev672877.app1011889.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev672877.app1011889.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev672877.app1011889.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev672877.app1011889.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev672877.app1011889.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev672877.app1011889.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.mivorio.dev672877.app1011889.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev672877.app1011889.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.mivorio.dev672877.app1011889.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev672877.app1011889.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev672877.app1011889.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev672877.app1011889.extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, or null when none runs. */
    private static volatile AudioService instance;

    private volatile Playlist playlist;

    /** The index of the track that a play request naming none starts. */
    public int startIndex;
    /**
     * Set while the service waits for the playlist awaitedId to be loaded so as to play its track
     * startIndex (titled awaitedTitle) that has just been downloaded; clearing it drops the wait.
     */
    private boolean autoPlay;
    private String awaitedId;
    private String awaitedTitle;
    /** Hears from the awaited playlist's manager that it could not load the playlist. */
    private BroadcastReceiver loadReceiver;

    /** The player of the current track, or null when none is loaded. */
    MediaPlayer player;
    private boolean prepared;
    /** The track loaded in the player, or null when none is. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called by a playlist manager when it has loaded playlist. A running service that holds the
     * same playlist (the same screen's) takes it up.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        takeUp(playlist);
    }

    /**
     * Called by a playlist manager when it has expanded playlist. A running service that holds the
     * same playlist (the same screen's) takes it up.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        takeUp(playlist);
    }

    /**
     * Runs on the main thread, where the service lives, in turn with the broadcast the manager
     * sends next. A service that waits for the playlist to play a downloaded track takes it up too.
     */
    private static void takeUp(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && (playlist.isSamePlaylist(service.getPlaylist())
                        || service.awaits(playlist))) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes playlist the one the service plays from; the track being played goes on. When it is
     * the playlist the service waits for, its downloaded track starts.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
            if (awaits(playlist)) {
                setAutoPlay(false);
                play(findTrack(startIndex, awaitedTitle));
            }
        }
    }

    /** Whether the service plays a downloaded track once its playlist arrives; false drops the wait. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay && loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    private boolean awaits(Playlist playlist) {
        return autoPlay && playlist.id != null && playlist.id.equals(awaitedId);
    }

    /** The track loaded in the player, or null when none is. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the loaded track, or the no-track text. */
    public String getTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The position in the track in ms, or -1 when it is not known. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length of the track in ms, or -1 when it is not known. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while no track is loaded, so that a play request starts afresh. */
    public boolean isStarting() {
        return state == PlaybackState.Stopped;
    }

    /** True when the loaded track is played from its URL rather than from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    /** Moves to position ms in the loaded track; nothing happens before the track is prepared. */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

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

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        setAutoPlay(false);
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                play(playlist.advance(Playlist.Trigger.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track TRACK_INDEX (startIndex when none is given). A request that names a playlist
     * the service does not hold (the autoplay of a track the cache has downloaded) loads that
     * playlist first, through its PLAYLIST_LOAD_INTENT, and plays the track when it arrives.
     */
    private void onPlayRequest(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (id == null || (playlist != null && id.equals(playlist.id))) {
            play(findTrack(index, title));
            return;
        }
        setAutoPlay(false);
        startIndex = index;
        awaitedId = id;
        awaitedTitle = title;
        autoPlay = true;
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            loadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    failAwaitedLoad();
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadReceiver, filter);
        }
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            if (load != null) {
                load.send();
            }
        } catch (PendingIntent.CanceledException e) {
            failAwaitedLoad();
        }
    }

    private void failAwaitedLoad() {
        setAutoPlay(false);
        broadcastError(getString(R.string.unable_to_play_track, awaitedTitle != null ? awaitedTitle : ""));
    }

    /**
     * The index of the track titled title: index itself when that track has the title (or no
     * title is given, or none has it), else the first track with the title, as the playlist may
     * have changed since index was taken.
     */
    private int findTrack(int index, String title) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (title != null && playlist != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    return i;
                }
            }
        }
        return index;
    }

    /**
     * Plays track index of the playlist: a paused track resumes, a playing one goes on and any
     * other track starts from its beginning. An index the playlist does not hold plays nothing.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (item.isSameAs(currentItem) && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        release();
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail(item);
        }
    }

    /** The player is ready: it starts, unless a pause came while it was preparing. */
    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (state == PlaybackState.Preparing) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /** At the end of a track the playlist moves on as its modes say, or playing stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int next = playlist.advance(Playlist.Trigger.COMPLETION);
        if (next == -1) {
            stop();
        } else {
            startTrack(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        return true;
    }

    private void fail(AudioItem item) {
        stop();
        broadcastError(getString(R.string.unable_to_play_track, item.title));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
        }
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    /** Unloads the track, so its position is gone, leaves the foreground and ends the started service. */
    private void stop() {
        release();
        currentItem = null;
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        if (state == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getTitle())
                    .setOngoing(true)
                    .build());
        } else if (state != PlaybackState.Preparing) {
            stopForeground(state == PlaybackState.Stopped);
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
