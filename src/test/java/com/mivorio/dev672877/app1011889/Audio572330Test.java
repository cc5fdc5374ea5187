/*
 * Exercises the Audio572330 screen end to end under Robolectric. setUp fixes the device's media
 * answers, builds a Host and launches the screen, and tearDown destroys the current activity if
 * needed before destroying the Host. Each test acts through views, the toolbar menu or a row's
 * context menu and calls host.run() before checking. The checks read the screen, the AudioService
 * taken from the Host, toasts, started intents or the rows of the in-memory media store. The
 * helpers share the controller and activity fields, which start() and recreate steps replace.
 */
package com.mivorio.dev672877.app1011889;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The Audio572330 screen, each test from the start as the launcher intent gives it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp", shadows = Host.ManagedDialogs.class)
public class Audio572330Test {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The remote track's uri as the playlist holds it; sharing that track has to include it
     * verbatim.
     */
    private static final String REMOTE = "http://127.0.0.1:8000/audio/remote_song.mp3";
    private Host host;
    private ActivityController<Audio572330> controller;
    /**
     * Reassigned whenever the screen is rebuilt, so the helpers always look at the current
     * instance.
     */
    private Audio572330 activity;

    @Before
    public void setUp() throws Exception {
        // The device's part: shared storage is mounted, every source plays for 65 s, an asset is
        // known by its place in the package, and Tone A carries the tags written into its file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaInfo(65000, 0) gives every source a 65000 ms duration, which the seek bar's max and
        // the 1:05 total label later show.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new Host();
        AssetFileDescriptor afd = host.app.getAssets().openFd("Audio572330/playlist_3/tone_a.mp3");
        // The key is built from the asset's own descriptor, offset and length, so, with the
        // transform above, it stands for the same asset wherever it is opened, and the four tags
        // below attach to it.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sampler Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Runs last, after every shadow is set, so the screen's first bind already sees them.
        start();
    }

    @After
    public void tearDown() {
        // Skips a second destroy when the current activity is already destroyed; the controller
        // always belongs to that same activity.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        host.destroy();
    }

    /** Starts the screen as the launcher does. */
    private void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Audio572330.class.getName());
        // setup() carries the activity through create, start and resume before host.run().
        controller = Robolectric.buildActivity(Audio572330.class, launcher).setup();
        activity = controller.get();
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // False for GONE and INVISIBLE alike.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int position) {
        // The index counts laid-out children, which matches the playlist position only while the
        // list shows from its first row, unscrolled.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // host.run() follows every click, so a test can check straight after click().
        host.run();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void option(int id) {
        // Invokes the item's action directly, as picking it would, without opening the overflow
        // popup.
        menu().performIdentifierAction(id, 0);
        host.run();
    }

    /** Whether the options menu, opened from the toolbar's overflow button, checks the item. */
    private boolean checked(int id) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Opening the overflow and idling the main looper lets its pending work run before the
        // item is read. Hiding it and idling again leaves no popup open for the next call.
        assertTrue(toolbar.showOverflowMenu());
        shadowOf(Looper.getMainLooper()).idle();
        boolean checked = menu().findItem(id).isChecked();
        toolbar.hideOverflowMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return checked;
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    private void contextMenu(int position, int title) {
        assertTrue(row(position).performLongClick());
        // The long press shows the context menu as an AlertDialog whose list holds MenuItems, so
        // entries are matched by their title string.
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().equals(activity.getString(title))) {
                list.performItemClick(null, i, i);
                host.run();
                return;
            }
        }
        // Reached only when no entry has that title, for example a title the menu leaves out for
        // this row.
        fail("no entry " + activity.getString(title));
    }

    /** The shown track info dialog's text in the field, or null when the field is hidden. */
    private static String field(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Null marks a hidden field, so assertNull on it checks that the dialog hides that part.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private Dialog trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog has to be showing and owned by the current activity; after a recreate
        // this proves the dialog came back on the new instance.
        assertTrue(dialog.isShowing() && dialog.getOwnerActivity() == activity);
        assertEquals(activity.getString(R.string.track_info_dialog_title), field(dialog, R.id.alertTitle));
        return dialog;
    }

    private String shared() {
        // Takes the next started activity, so consecutive shared() calls read successive share
        // intents in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void startShowsTheTitleThePlaylistAndNoTrack() {
        assertEquals(activity.getString(R.string.Audio572330_activity_title), activity.getSupportActionBar().getTitle());
        String[] titles = {"Tone A", "Tone B", "Tone C", "Remote Song", "Live Stream"};
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        // Before any tap the player shows "No track", zero for both times and only the play
        // button.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        row(1).performClick();
        host.run();

        assertTrue(player().isPlaying());
        assertEquals("Tone B", player().getCurrentItem().title);
        assertEquals("Tone B", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // PlaylistAdapter makes the title bold on the row whose position the playlist reports as
        // current.
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.row_title)).getTypeface().getStyle());
        assertEquals(65000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        // TimeFormatter turns 65000 ms into 65000/60000 = 1 minute and 65000/1000 % 60 = 5
        // seconds, giving "1:05".
        assertEquals("1:05", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // After 3500 ms of playback the label shows 3500/1000 % 60 = 3 seconds with a leading
        // zero, "0:03".
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void pausePlayNextPreviousSeekAndStop() {
        row(1).performClick();
        host.run();

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // While paused the current time blinks: it is hidden 500 ms after the pause click and
        // visible again after another 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(R.id.time_current));
        click(R.id.play);
        assertTrue(player().isPlaying() && shown(R.id.pause));

        click(R.id.next);
        assertEquals("Tone C", player().getCurrentItem().title);
        assertEquals("Tone C", text(R.id.track_title));
        // prev after next returns to Tone B, so neither step wraps here.
        click(R.id.prev);
        assertEquals("Tone B", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true, as a drag to 30000 ms would;
        // the player jumps there and the label reads "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, player().getPosition());
        assertEquals("0:30", text(R.id.time_current));

        // Stop clears the track, and the player reports that it is starting again, with play shown
        // and the time reset.
        option(R.id.stop);
        assertFalse(player().hasTrack());
        assertTrue(player().isStarting());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatToggleWithToastsAndAreKeptAcrossARestart() {
        ColorFilter off = ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ColorFilter on = ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter();
        // The shuffle indicator's colour filter differs by state, so comparing filters checks how
        // it looks.
        assertNotEquals(off, on);
        // Each repeat click moves one step and toasts it: off, then the current song, then all
        // songs.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayMode.SHUFFLE, player().getPlayMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        // Destroying the screen and starting a new one checks that the modes come back, both in
        // the indicator and in the options' checks.
        controller.pause().stop().destroy();
        start();
        assertEquals(on, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_all));

        // A third repeat click, made from "all songs", returns to off and closes the cycle.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(R.id.repeat_mode_off));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertTrue(checked(R.id.shuffle_mode_off));
    }

    @Test
    public void theOptionsSubmenusSetTheModes() {
        // The submenus set the modes with no toasts checked; both the menu checks and the player's
        // modes must follow.
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_single);

        assertTrue(checked(R.id.shuffle_mode_on) && !checked(R.id.shuffle_mode_off));
        assertTrue(checked(R.id.repeat_mode_single) && !checked(R.id.repeat_mode_off));
        assertEquals(Playlist.PlayMode.SHUFFLE, player().getPlayMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndDescription() {
        contextMenu(0, R.string.audio_context_menu_track_info);

        Dialog dialog = trackInfo();
        assertEquals("Tone A", field(dialog, R.id.title_text));
        assertEquals("Mivorio Test Tones", field(dialog, R.id.artist_text));
        assertEquals("Sampler Tones", field(dialog, R.id.album_text));
        assertEquals("2024", field(dialog, R.id.year_text));
        assertEquals("A short bundled tone", field(dialog, R.id.description_text));
        // An asset is not a live stream, so the SHOUTCAST field stays hidden.
        assertNull(field(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsServersStatus() throws Exception {
        // The server on port 8000 answers /7.html only inside this block. The context menu and its
        // host.run() happen in it, and the dialog is read after the server has closed.
        try (LoopbackServer server = new LoopbackServer(8000)) {
            server.serve("/7.html", "text/html",
                    "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8));
            contextMenu(4, R.string.audio_context_menu_track_info);
        }

        Dialog dialog = trackInfo();
        String n = System.getProperty("line.separator");
        // ShoutcastInfoTask strips the tags and splits into at most seven fields: 12 listeners,
        // status 1, peak 40, max 100, 9 unique, 128 kbps and the song "Band - Song". The title
        // shows the track name, a blank line and then the song.
        assertEquals("Live Stream" + n + n + "Band - Song", field(dialog, R.id.title_text));
        assertEquals("Stream is online" + n + "Listeners: 12 (9 unique)" + n + "Peak listeners: 40" + n
                + "Max listeners: 100" + n + "Bitrate: 128 kbps", field(dialog, R.id.shoutcast_text));
        assertEquals("A live stream", field(dialog, R.id.description_text));
        assertNull(field(dialog, R.id.artist_text));
    }

    @Test
    public void anUnreadableStatusPageShowsNoStatusAndIsNotAskedForAgain() throws Exception {
        try (LoopbackServer server = new LoopbackServer(8000)) {
            // Stripping the tags leaves "Server is down", one field with no comma, fewer than
            // seven, so parse returns null and the task reports the stream's uri as failed.
            server.serve("/7.html", "text/html", "<html>Server is down</html>".getBytes(StandardCharsets.UTF_8));
            contextMenu(4, R.string.audio_context_menu_track_info);
            Dialog dialog = trackInfo();
            assertEquals("Live Stream", field(dialog, R.id.title_text));
            assertNull(field(dialog, R.id.shoutcast_text));
            // The screen keeps that failed uri, which is the live stream's own, not its status
            // page.
            assertEquals("http://127.0.0.1:8000/stream", activity.lastBadHtml);

            dialog.dismiss();
            contextMenu(4, R.string.audio_context_menu_track_info);
            assertEquals("Live Stream", field(trackInfo(), R.id.title_text));
            // One request over both openings: the second track info does not fetch the page again
            // for the uri noted as bad.
            assertEquals(1, server.requests.get());
        }
    }

    private void mediaStore() {
        // Clears the rows of the in-memory provider from SetRingtoneServiceTest and registers it
        // under the MediaStore authority, so each test starts with an empty store.
        SetRingtoneServiceTest.MediaProvider.rows.clear();
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void anAssetBecomesTheRingtoneTheNotificationOrTheAlarmSound() {
        mediaStore();
        // Settings.System.canWrite holds here, as on a device whose user allowed it.
        shadowOf(host.app).grantPermissions(STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};

        // Rows 0, 1 and 2 are Tone A, B and C, each set as a different sound type.
        for (int i = 0; i < types.length; i++) {
            contextMenu(i, entries[i]);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]);
            // Each sound inserts one row into the cleared store, so the i-th default points at row
            // i+1. The alarm (i = 2), for example, points at .../3, and its row's file ends in
            // tone_c.
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1), String.valueOf(sound));
            assertTrue(SetRingtoneServiceTest.MediaProvider.rows.get(i).getAsString(MediaStore.MediaColumns.DATA)
                    .endsWith("/tone_" + "abc".charAt(i) + ".mp3"));
        }
    }

    @Test
    public void theLiveStreamCannotBecomeASound() {
        mediaStore();
        shadowOf(host.app).grantPermissions(STORAGE);

        // Row 4 is the live stream, which is refused before any copy: a toast names the sound
        // type, no default alarm is set and the store stays empty.
        contextMenu(4, R.string.audio_context_menu_alarm_sound);

        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        assertTrue(SetRingtoneServiceTest.MediaProvider.rows.isEmpty());
    }

    /** The system's permission dialog answers the screen's request for storage. */
    private void answerStorageRequest(int result) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Mimics the result of the system permission dialog: the permission names and their grant
        // results, in matching order.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // The shadow's grant changes only on GRANTED, so a later permission check agrees with the
        // answer.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        host.run();
    }

    @Test
    public void storageIsAskedForAndOnlyItsGrantSetsTheSound() {
        mediaStore();

        contextMenu(0, R.string.audio_context_menu_notification_sound);
        // Without storage permission the screen asks for it, with request code 2, and nothing is
        // set until the answer arrives.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denial leaves no default and no row.
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(SetRingtoneServiceTest.MediaProvider.rows.isEmpty());

        // After a grant for row 1 (Tone B), the store's first and only row is tone_b, and the
        // default notification points at row 1.
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(1, SetRingtoneServiceTest.MediaProvider.rows.size());
        assertTrue(SetRingtoneServiceTest.MediaProvider.rows.get(0).getAsString(MediaStore.MediaColumns.DATA)
                .endsWith("/tone_b.mp3"));
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1",
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION)));
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        // Tags as a saved playlist carries them.
        AudioItem tone = player().getPlaylist().getItem(0);
        tone.artist = "Mivorio Test Tones";
        tone.album = "Sampler Tones";
        tone.year = "2024";

        // With nothing playing, the toolbar's share sends Tone A, the tags' item, as its title
        // followed by artist, album and year in brackets. The remote song, shared from its context
        // menu, is sent as its title followed by its uri.
        option(R.id.share);
        assertEquals("I'm listening to Tone A (Mivorio Test Tones, Sampler Tones, 2024)", shared());
        contextMenu(3, R.string.audio_context_menu_share);
        assertEquals("I'm listening to Remote Song " + REMOTE, shared());
    }

    @Test
    public void shareWhilePlayingSendsThePlayersTrackWithItsUri() {
        row(3).performClick();
        host.run();

        // While Remote Song plays, the toolbar's share sends the player's track with its uri.
        option(R.id.share);
        assertEquals("I'm listening to Remote Song " + REMOTE, shared());
    }

    @Test
    public void theTrackInfoComesBackWhenTheScreenIsRecreated() {
        contextMenu(0, R.string.audio_context_menu_track_info);
        trackInfo();

        // recreate() replaces the activity, so the field has to point at the new instance before
        // any helper runs.
        controller.recreate();
        activity = controller.get();
        host.run();

        // The dialog is rebuilt on the new activity with the same track's tags and description.
        Dialog dialog = trackInfo();
        assertEquals("Tone A", field(dialog, R.id.title_text));
        assertEquals("Mivorio Test Tones", field(dialog, R.id.artist_text));
        assertEquals("2024", field(dialog, R.id.year_text));
        assertEquals("A short bundled tone", field(dialog, R.id.description_text));
    }
}
