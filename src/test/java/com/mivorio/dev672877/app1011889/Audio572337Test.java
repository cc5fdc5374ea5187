/*
 * Drives the Audio572337 screen through Robolectric against a playlist served on a loopback port,
 * then checks what the user would see. Each test starts the screen with a launcher intent, which
 * shows the two served songs plus a live stream and a bundled tone. It then acts through clicks,
 * long-press context menus or menu items and calls host.run() before asserting. The checks cover
 * list loading and saving, playback controls, play modes, the track info dialog, setting sounds
 * and sharing. setUp clears the static loaded playlist and opens a fresh server, and tearDown
 * destroys the screen and closes that server.
 */
package com.mivorio.dev672877.app1011889;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The Audio572337 screen as the launcher starts it, on its own playlist served on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio572337Test {
    private static final String LIST = "#EXTM3U\n#EXTINF:61,Song One\none.mp3\n#EXTINF:62,Song Two\ntwo.mp3\n";
    /**
     * The rows the screen shows: the two served songs followed by a live stream and a bundled
     * tone, in that order.
     */
    private static final List<String> EXPANDED = Arrays.asList("Song One", "Song Two", "Local Live", "Tone D");
    private LoopbackServer server;
    private Host host;
    private ActivityController<Audio572337> controller;

    @Before
    public void setUp() throws Exception {
        // The loaded playlist is static, so without this reset a list from an earlier test would
        // be shown and no request would reach the server.
        Audio572337_PlaylistManager.setLoadedPlaylist(null);
        // Every data source reports a 61000 ms duration with no preparation delay. This is why the
        // total time reads 1:01 and the seek bar's maximum is 61000.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        // The counter server.requests starts at zero here, so tests can count how many times the
        // screen fetched the list.
        server = new LoopbackServer(8000).serve("/audio/list.m3u", "audio/x-mpegurl",
                LIST.getBytes(StandardCharsets.UTF_8));
        host = new Host();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the screen's receivers must go with it.
        if (controller != null && !controller.get().isDestroyed()) {
            // The lifecycle has to run in order, pause then stop then destroy, for the screen to
            // unregister what it registered.
            controller.pause().stop().destroy();
        }
        // Every setUp binds a new server to port 8000, so the previous one has to be closed first.
        server.close();
    }

    private Audio572337 start() {
        // The intent mirrors what a launcher sends, so the screen takes its normal first-start
        // path rather than one driven by extras.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Audio572337.class.getName());
        // setup() carries the activity through create, start and resume and makes it visible, so
        // its views and toolbar menu exist on return.
        controller = Robolectric.buildActivity(Audio572337.class, intent).setup();
        // Work queued during startup, such as loading the playlist, is run before any test
        // asserts.
        host.run();
        return controller.get();
    }

    /**
     * Returns the titles of the list's rows in screen order.
     */
    private List<String> rows() {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only rows that are laid out count as children, so the list shows all four entries only
        // when the screen is tall enough.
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

    /**
     * Returns the toolbar item whose action view is expanded while a refresh is running.
     */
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

    /**
     * Clicks the laid-out row at this position, which plays its track, and then runs pending work.
     */
    private void tapRow(int position) {
        ((RecyclerView) view(R.id.recycler)).getChildAt(position).performClick();
        host.run();
    }

    /** Long-presses the row and picks the entry titled titleRes from its context menu. */
    private void contextItem(int position, int titleRes) {
        assertTrue(((RecyclerView) view(R.id.recycler)).getChildAt(position).performLongClick());
        // The long press shows the row's context menu as an alert dialog, and its adapter holds
        // the menu items.
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by the localized title of the resource, not by item id.
            if (((MenuItem) items.getItem(i)).getTitle().equals(controller.get().getString(titleRes))) {
                shadowOf(menu).clickOnItem(i);
                host.run();
                return;
            }
        }
        // Reached only when no entry in the menu has the requested title.
        throw new AssertionError("no context menu entry " + controller.get().getString(titleRes));
    }

    /** The texts of the track info dialog's fields that show: title, artist, ... description. */
    private static List<String> trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> fields = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            View field = dialog.findViewById(id);
            // A hidden field yields null rather than its text, so each field keeps a fixed
            // position in the list: index 0 is the title and index 4 is the stream status.
            fields.add(field.getVisibility() == View.VISIBLE ? text(field) : null);
        }
        return fields;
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
        // Before anything plays, the track title shows the no-track string and both times read
        // 0:00.
        assertEquals(activity.getString(R.string.no_track), text(window, R.id.track_title));
        assertEquals("0:00", text(window, R.id.time_current));
        assertEquals("0:00", text(window, R.id.time_total));
        // The first start downloads the list once and saves it to a file.
        assertTrue(new File(activity.getFilesDir(), "Audio572337_playlist.json").isFile());
        assertEquals(1, server.requests.get());
        // The refresh action view is collapsed again once loading has finished.
        assertFalse(refresh().isActionViewExpanded());
    }

    @Test
    public void secondStartLoadsTheSavedListAndRefreshExpandsAgain() {
        start();
        controller.pause().stop().destroy();
        // The second start loads the saved file, so the request count stays at 1.
        start();
        assertEquals(EXPANDED, rows());
        assertEquals(1, server.requests.get());

        controller.get().onOptionsItemSelected(refresh());
        // Selecting refresh expands the action view until the download completes in host.run().
        assertTrue(refresh().isActionViewExpanded());
        host.run();
        assertEquals(2, server.requests.get());
        assertFalse(refresh().isActionViewExpanded());
        assertEquals(EXPANDED, rows());

        // With the server closed, a refresh fails, yet the action view still collapses and the
        // rows stay as they were.
        server.close();
        controller.get().onOptionsItemSelected(refresh());
        assertTrue(refresh().isActionViewExpanded());
        host.run();
        assertFalse(refresh().isActionViewExpanded());
        assertEquals(EXPANDED, rows());
    }

    @Test
    public void aRestartWhilePlayingReloadsTheSavedListAndKeepsThePlayingTrackCurrent() {
        start();
        // Row 1 is Song Two, so the playing index is 1.
        tapRow(1);
        Playlist expanded = player().getPlaylist();
        controller.pause().stop();
        host.run();
        // Restarting reloads the saved list into a new Playlist object that equals the old one.
        // The playing track stays current at index 1 and no new request is made.
        controller.restart().resume();
        host.run();

        assertEquals(1, server.requests.get());
        Playlist loaded = player().getPlaylist();
        assertTrue(loaded != expanded && loaded.isSamePlaylist(expanded));
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(player().isPlaying());
        assertEquals("Song Two", text(view(R.id.track_title)));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }

    @Test
    public void tappingARowPlaysItsTrackAndTheTimeMoves() {
        start();
        tapRow(0);

        // The relative entry one.mp3 has been resolved against the list's URL.
        assertEquals("http://127.0.0.1:8000/audio/one.mp3", player().getCurrentItem().uri);
        assertEquals("Song One", text(view(R.id.track_title)));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(61000, ((SeekBar) view(R.id.seekbar)).getMax());
        assertEquals("1:01", text(view(R.id.time_total)));
        // After 2500 ms of playback the current time reads 0:02.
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
        // Half a second into a pause the current time is hidden, while the pause state persists.
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals("Song Two", text(view(R.id.track_title)));
        click(R.id.prev);
        assertEquals("Song One", text(view(R.id.track_title)));

        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // Calling the listener directly simulates a user drag to 30000 ms, which the player
        // applies and which reads 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.run();
        assertEquals(30000, player().getPosition());
        assertEquals("0:30", text(view(R.id.time_current)));

        controller.get().onOptionsItemSelected(menuItem(R.id.stop));
        host.run();
        // Stopping resets the shown time to 0:00 and brings back the play button.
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
        // Four clicks cycle repeat from off through one track and all tracks back to off, and then
        // to one track again. Each click raises a toast.
        for (int i = 0; i < 4; i++) {
            click(R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Arrays.asList("Repeating the current song", "Repeating all songs", "Repeat is off",
                "Repeating the current song"), toasts);

        controller.pause().stop().destroy();
        // The modes last set, shuffle on and repeat one track, survive destroying and restarting
        // the screen.
        start();
        assertEquals(Playlist.PlayMode.SHUFFLE, player().getPlayMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // The menu is rebuilt so that its checked items show the current modes.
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

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusAndRemembersAPageThatIsNoStatus() {
        // A status page of comma-separated numbers followed by the song title, which itself
        // contains a comma. The following asserts expect these meanings: 5 listeners, 9 at peak,
        // 100 at most, 4 unique, 128 kbps and the song Live, Song.
        AtomicReference<String> page = new AtomicReference<>("<html><body>5,1,9,100,4,128,Live, Song</body></html>");
        // The screen fetches this page for the live row's status. Each fetch adds to
        // server.requests.
        server.handle("/7.html", exchange -> {
            byte[] body = page.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        Audio572337 activity = start();
        String nl = System.getProperty("line.separator");

        contextItem(2, R.string.audio_context_menu_track_info);
        // The title field joins the stream name, a blank line and the song. The stream status
        // field lists the parsed figures one per line.
        assertEquals(Arrays.asList("Local Live" + nl + nl + "Live, Song", null, null, null,
                "Stream is online" + nl + "Listeners: 5 (4 unique)" + nl + "Peak listeners: 9" + nl
                        + "Max listeners: 100" + nl + "Bitrate: 128 kbps", "A live stream from the local server."),
                trackInfo());
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric's showDialog prepares a dialog only when it creates it.
        activity.removeDialog(2);

        // A page that is not in the status format.
        page.set("<html><body>Server busy</body></html>");
        int requests = server.requests.get();
        contextItem(2, R.string.audio_context_menu_track_info);
        assertEquals(requests + 1, server.requests.get());
        // The stream URL is recorded as having served a bad page, and the dialog hides the status
        // field and shows only the stream name as the title.
        assertEquals("http://127.0.0.1:8000/live", activity.lastBadHtml);
        assertEquals(Arrays.asList("Local Live", null, null, null, null, "A live stream from the local server."),
                trackInfo());
        ShadowDialog.getLatestDialog().dismiss();

        contextItem(2, R.string.audio_context_menu_track_info);
        // Opening track info again makes no further request for a stream whose page was bad.
        assertEquals(requests + 1, server.requests.get());
        assertEquals("Local Live", trackInfo().get(0));
    }

    @Test
    public void trackInfoOfTheAssetShowsItsTagsInPlaceAndComesBackAfterARecreate() {
        // Every file descriptor maps to the data source key asset, so metadata registered under
        // that key is what the retriever reads for the bundled tone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        String[] tags = {"Tone D tag", "Tone Artist", "Tone Album", "2024"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), keys[i], tags[i]);
        }
        start();
        // The asset has no stream status, so index 4 stays null.
        List<String> expected = Arrays.asList("Tone D tag", "Tone Artist", "Tone Album", "2024", null,
                "A one-second test tone bundled with the app.");

        contextItem(3, R.string.audio_context_menu_track_info);
        assertEquals(expected, trackInfo());

        // Recreating the activity brings the open dialog back with the same fields.
        controller.recreate();
        host.run();
        assertEquals(expected, trackInfo());
    }

    /** A device with shared storage, its media store, and the storage permission granted. */
    private Audio572337 startWithStorage() {
        // The fake provider's rows are static, so they are cleared before each use.
        SetRingtoneServiceTest.MediaProvider.rows.clear();
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted and the write permission granted, setting a sound needs no prompt.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return start();
    }

    /** Tone D is the default notification sound, copied from its asset. */
    private void assertToneDIsTheNotificationSound() {
        // Setting a sound copies the asset into the public notifications folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "tone_d.mp3");
        assertTrue(copy.isFile());
        assertEquals(copy.getAbsolutePath(),
                SetRingtoneServiceTest.MediaProvider.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        // The first row inserted into the fake media store is expected to get id 1, and the
        // default notification sound points at it.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void ringtoneEntriesSetTheAssetAndRefuseTheLiveStreamOrWithoutStorage() {
        Audio572337 activity = startWithStorage();

        contextItem(3, R.string.audio_context_menu_notification_sound);
        assertToneDIsTheNotificationSound();

        contextItem(2, R.string.audio_context_menu_alarm_sound);
        // A live stream cannot be used as a sound, so the screen only shows a toast.
        assertEquals("A live stream cannot be set as the " + activity.getString(R.string.alarm_sound),
                ShadowToast.getTextOfLatestToast());

        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(3, R.string.audio_context_menu_alarm_sound);
        // Without the permission the screen requests it. Answering denied leaves only the row
        // inserted earlier for the notification sound, and no alarm sound is set.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.run();
        assertEquals(1, SetRingtoneServiceTest.MediaProvider.rows.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aSoundIsSetOnceTheUserHasGrantedWritingTheSettings() {
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE));
        // With the write-settings app op errored, setting a sound first needs the user's consent.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio572337 activity = startWithStorage();

        contextItem(3, R.string.audio_context_menu_notification_sound);
        // button1 is the dialog's positive button. Clicking it opens the system screen for
        // managing write settings, for a result.
        ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Nothing is stored until that screen returns.
        assertEquals(0, SetRingtoneServiceTest.MediaProvider.rows.size());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The op is now allowed, and a returned result resumes the pending notification sound
        // request.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.run();
        assertToneDIsTheNotificationSound();
    }

    @Test
    public void shareTextsNameTheTrackAndTheUriOfAStreamOrRemoteFile() {
        Audio572337 activity = start();
        contextItem(2, R.string.audio_context_menu_share);
        // Sharing the stream adds its URL. Sharing the bundled tone names the track only.
        assertEquals("I'm listening to Local Live http://127.0.0.1:8000/live", shared(activity));
        contextItem(3, R.string.audio_context_menu_share);
        assertEquals("I'm listening to Tone D", shared(activity));

        tapRow(1);
        // The toolbar share item shares the playing track, which is a remote file, so its URL is
        // added.
        activity.onOptionsItemSelected(menuItem(R.id.share));
        assertEquals("I'm listening to Song Two http://127.0.0.1:8000/audio/two.mp3", shared(activity));
    }

    private static String shared(Audio572337 activity) {
        // Each call takes the next started activity from the queue, so consecutive shares are read
        // in order.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
