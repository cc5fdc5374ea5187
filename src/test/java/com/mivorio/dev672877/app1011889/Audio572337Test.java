package com.mivorio.dev672877.app1011889;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Audio572337 screen as the launcher starts it, on its own playlist served on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio572337Test {
    private static final String LIST = "#EXTM3U\n#EXTINF:61,Song One\none.mp3\n#EXTINF:62,Song Two\ntwo.mp3\n";
    private static final List<String> EXPANDED = Arrays.asList("Song One", "Song Two", "Local Live", "Tone D");
    private LoopbackServer server;
    private Host host;
    private ActivityController<Audio572337> controller;

    @Before
    public void setUp() throws Exception {
        Audio572337_PlaylistManager.setLoadedPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        server = new LoopbackServer(8000).serve("/audio/list.m3u", "audio/x-mpegurl",
                LIST.getBytes(StandardCharsets.UTF_8));
        host = new Host();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the screen's receivers must go with it.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.close();
    }

    private Audio572337 start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Audio572337.class.getName());
        controller = Robolectric.buildActivity(Audio572337.class, intent).setup();
        host.run();
        return controller.get();
    }

    private List<String> rows() {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    private static String text(View view, int id) {
        return text(view.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private MenuItem refresh() {
        return menuItem(R.id.refresh);
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        host.run();
    }

    private void tapRow(int position) {
        ((RecyclerView) view(R.id.recycler)).getChildAt(position).performClick();
        host.run();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    @Test
    public void firstStartShowsTheExpandedListAndSavesIt() {
        Audio572337 activity = start();

        assertEquals(activity.getString(R.string.Audio572337_activity_title),
                activity.getSupportActionBar().getTitle());
        assertEquals(EXPANDED, rows());
        View window = activity.getWindow().getDecorView();
        assertEquals(activity.getString(R.string.no_track), text(window, R.id.track_title));
        assertEquals("0:00", text(window, R.id.time_current));
        assertEquals("0:00", text(window, R.id.time_total));
        assertTrue(new File(activity.getFilesDir(), "Audio572337_playlist.json").isFile());
        assertEquals(1, server.requests.get());
        assertFalse(refresh().isActionViewExpanded());
    }

    @Test
    public void secondStartLoadsTheSavedListAndRefreshExpandsAgain() {
        start();
        controller.pause().stop().destroy();
        start();
        assertEquals(EXPANDED, rows());
        assertEquals(1, server.requests.get());

        controller.get().onOptionsItemSelected(refresh());
        assertTrue(refresh().isActionViewExpanded());
        host.run();
        assertEquals(2, server.requests.get());
        assertFalse(refresh().isActionViewExpanded());
        assertEquals(EXPANDED, rows());

        server.close();
        controller.get().onOptionsItemSelected(refresh());
        assertTrue(refresh().isActionViewExpanded());
        host.run();
        assertFalse(refresh().isActionViewExpanded());
        assertEquals(EXPANDED, rows());
    }

    @Test
    public void tappingARowPlaysItsTrackAndTheTimeMoves() {
        start();
        tapRow(0);

        assertEquals("http://127.0.0.1:8000/audio/one.mp3", player().getCurrentItem().uri);
        assertEquals("Song One", text(view(R.id.track_title)));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(61000, ((SeekBar) view(R.id.seekbar)).getMax());
        assertEquals("1:01", text(view(R.id.time_total)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(view(R.id.time_current)));
    }

    @Test
    public void theControlsPauseResumeMoveSeekAndStop() {
        start();
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals("Song Two", text(view(R.id.track_title)));
        click(R.id.prev);
        assertEquals("Song One", text(view(R.id.track_title)));

        SeekBar bar = (SeekBar) view(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.run();
        assertEquals(30000, player().getPosition());
        assertEquals("0:30", text(view(R.id.time_current)));

        controller.get().onOptionsItemSelected(menuItem(R.id.stop));
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:00", text(view(R.id.time_current)));
    }

    @Test
    public void shuffleAndRepeatToggleWithToastsAndAreKeptAcrossARestart() {
        start();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        List<String> toasts = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            click(R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Arrays.asList("Repeating the current song", "Repeating all songs", "Repeat is off",
                "Repeating the current song"), toasts);

        controller.pause().stop().destroy();
        start();
        assertEquals(Playlist.PlayMode.SHUFFLE, player().getPlayMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        controller.get().invalidateOptionsMenu();
        host.run();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());

        controller.get().onOptionsItemSelected(menuItem(R.id.repeat_mode_all));
        controller.get().onOptionsItemSelected(menuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.PlayMode.SEQUENTIAL, player().getPlayMode());
        controller.get().invalidateOptionsMenu();
        host.run();
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menuItem(R.id.shuffle_mode_off).isChecked());
    }
}
