package com.mivorio.dev672877.app1011889;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The service that plays a playlist. The playlist managers tell it of every playlist they load or
 * expand, from their worker threads.
 */
public class AudioService extends Service {

    /** The states of the player, sent by name in the state broadcasts. */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /** The running service, or null when none runs. */
    private static volatile AudioService instance;

    private volatile Playlist playlist;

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
     * sends next.
     */
    private static void takeUp(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist())) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
