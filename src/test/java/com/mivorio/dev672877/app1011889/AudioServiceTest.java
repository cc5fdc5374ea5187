/*
 * Drives AudioService through the intents its controls send and checks what it reports: state,
 * now-playing text, position, errors and playlist state, all under Robolectric with shadow media
 * players. Before each test, setUp registers durations for the three remote URIs, gives the
 * service a fresh three-track playlist and records every local broadcast of the service's four
 * actions. send and complete drive the service and then run the main looper, so posted work and
 * broadcasts land before the asserts, and sent reads the recorded extras back in order. The last
 * two tests cover a play request that names a playlist the service does not hold yet.
 */
package com.mivorio.dev672877.app1011889;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String[] URIS = {"http://127.0.0.1:9/one.mp3", "http://127.0.0.1:9/two.mp3",
            "http://127.0.0.1:9/three.mp3"};
    /**
     * Every matching broadcast, in arrival order; JUnit makes a new instance for each test, so
     * each test starts with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (int i = 0; i < URIS.length; i++) {
            // MediaInfo takes a duration and a preparation delay, so track i lasts 1000 * (i + 1)
            // ms and needs no wait to prepare; index 1 gives the 2000 checked in
            // playStartsTheChosenTrack.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[i]),
                    new ShadowMediaPlayer.MediaInfo(1000 * (i + 1), 0));
        }
        playlist = playlist("Audio572330");
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter();
        // A broadcast that carries the default category matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_ERROR,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_POSITION_CHANGED}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Builds a three-track remote playlist over URIS, titled One, Two and Three, under the given
     * id.
     */
    private static Playlist playlist(String id) {
        return new Playlist.PlaylistExpander(id, "Tones").expand(URIS, new String[]{"One", "Two", "Three"},
                null, new String[]{"remote", "remote", "remote"}).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        // A negative index leaves the extra out, for actions that take no track.
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        // Calls onStartCommand directly, as the system would, with start id 1; idling the main
        // looper then runs the preparation and the broadcasts the call posted.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The values of extra in the broadcasts of action, in order. */
    private List<Object> sent(String action, String extra) {
        // LocalBroadcastManager delivers on the main looper, so without this idle the latest
        // broadcasts would be missing. Extras are read as Object, so an int extra compares equal
        // to the Integer in Arrays.asList(1500).
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                values.add(intent.getExtras().get(extra));
            }
        }
        return values;
    }

    private void complete() {
        // Ends the track on the player in use at this moment; the repeat test shows that a
        // completion can leave a new player in service.player.
        shadowOf(service.player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playStartsTheChosenTrack() {
        // Index 1 is the second track, so the test expects Preparing then Playing, the text Two
        // and a duration of 2000 ms.
        send(service.getPlayAction(), 1);

        assertEquals(Arrays.asList("Preparing", "Playing"), sent(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE));
        assertEquals(Arrays.asList("Two"), sent(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(2000, service.getDuration());
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pauseThenPlayResumesAndStopDropsThePosition() {
        // Resuming from pause must keep the same MediaPlayer; stop must then drop the track,
        // report position -1 and leave the foreground.
        send(service.getPlayAction(), 0);
        MediaPlayer player = service.player;
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);

        assertSame(player, service.player);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"),
                sent(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE));
        assertEquals(-1, service.getPosition());
        assertFalse(service.hasTrack());
        assertTrue(service.isStarting());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPrevMoveThroughThePlaylist() {
        // From index 0, next goes to 1, prev goes back to 0, and a second prev wraps to the last
        // index, 2, which gives the texts One, Two, One, Three.
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send(service.getPrevAction(), -1);
        send(service.getPrevAction(), -1);

        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertEquals(Arrays.asList("One", "Two", "One", "Three"),
                sent(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekToMovesThePositionAndTellsIt() {
        send(service.getPlayAction(), 2);
        // Called directly rather than by intent; sent idles before it reads, which delivers the
        // position broadcast.
        service.seekTo(1500);

        assertEquals(Arrays.asList(1500), sent(AudioService.BROADCAST_POSITION_CHANGED, AudioService.EXTRA_SEEK_POSITION));
        assertEquals(1500, service.getPosition());
    }

    @Test
    public void anUnplayableTrackIsAnError() {
        // A two-track playlist: an asset with no media info registered, then the first remote URI;
        // the path is set before expand is called.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio572330", "Tones");
        expander.path = "Audio572330/playlist_3";
        service.setPlaylist(expander.expand(new String[]{"missing.mp3", URIS[0]}, new String[]{"M", "One"},
                null, new String[]{"asset", "remote"}).build());
        // Both failures must report an error: the asset when it is played, and the remote track
        // when its player reports MEDIA_ERROR_UNKNOWN, after which the service is stopped with no
        // track.
        send(service.getPlayAction(), 0);
        send(service.getPlayAction(), 1);
        shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        assertEquals(Arrays.asList("Unable to play M", "Unable to play One"),
                sent(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertFalse(service.hasTrack());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // In the default repeat mode, finishing the last track stops playback and keeps the index
        // at 2.
        send(service.getPlayAction(), 2);
        complete();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK replays the same item on a new MediaPlayer.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        MediaPlayer first = service.player;
        complete();
        assertNotSame(first, service.player);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // ALL_TRACKS wraps from the last track, index 2, to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        complete();
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shufflePlaysEachTrackOncePerRound() {
        playlist.playMode = Playlist.PlayMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 1);
        List<Integer> played = new ArrayList<>();
        // Nine tracks from a start at index 1; each slice of three (0-2, 3-5, 6-8) must hold every
        // index exactly once.
        for (int i = 0; i < 9; i++) {
            played.add(playlist.getCurrentIndex());
            complete();
        }

        for (int round = 0; round < 9; round += 3) {
            assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(played.subList(round, round + 3)));
        }
    }

    private void requestAutoplay() {
        // The service holds Audio572337 while the request names Audio572330, so it must start the
        // load PendingIntent and wait in the starting state. The index extra is 0, yet the loaded
        // test expects item 2, titled Three.
        service.setPlaylist(playlist("Audio572337"));
        Intent load = new Intent("load", null, service, AudioService.class);
        Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        play.putExtra(AudioService.EXTRA_TITLE, "Three");
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio572330");
        play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, "prefix.");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(service, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow application records the PendingIntent's service start, so its action shows
        // that the load was sent.
        assertEquals("load", shadowOf(service.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStarting());
    }

    @Test
    public void aDownloadedTrackPlaysOnceItsPlaylistIsLoaded() {
        requestAutoplay();
        // Reporting the requested playlist as loaded must make the service adopt it and play the
        // track titled Three.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlaylistThatCannotBeLoadedDropsTheAutoplay() {
        requestAutoplay();
        // The not-loaded action is the manager prefix followed by broadcast.PLAYLIST_NOT_LOADED.
        // Hearing it must cancel the pending play with an error, so the load reported after it
        // changes neither the playlist nor the starting state.
        Intent notLoaded = new Intent("prefix.broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).sendBroadcast(notLoaded);
        AudioService.onPlaylistLoaded(playlist);

        assertEquals(Arrays.asList("Unable to play Three"), sent(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isStarting());
        assertEquals("Audio572337", service.getPlaylist().id);
    }
}
