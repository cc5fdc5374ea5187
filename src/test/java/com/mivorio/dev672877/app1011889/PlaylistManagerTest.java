/*
 * Tests the playlist manager services and Playlist itself. It covers saving and loading a file in
 * the app's files directory, the statuses that failed loads report, and expanding a playlist from
 * resource arrays, including m3u lists fetched from a LoopbackServer. It also covers cancellation
 * and track stepping under the repeat and play modes. Each manager is created through Robolectric
 * and driven by calling onHandleIntent directly on the test thread. A local receiver records what
 * the manager broadcasts into broadcasts, which sent() reduces to short names once the main looper
 * has run. The managers keep their playlists in static fields, so setUp clears all six before
 * every test.
 */
package com.mivorio.dev672877.app1011889;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra the managers read or write is keyed by this prefix plus a name, e.g. EXTRA +
     * "STATUS".
     */
    private static final String EXTRA = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.";
    private static final String FILE = "Audio572330_playlist.json";
    /**
     * The receiver fills this list only as the main looper delivers, so it is complete only after
     * sent() idles that looper.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // These playlists are static and outlive a test. Clearing them keeps a playlist set by an
        // earlier test from being saved, expanded or loaded over in a later one.
        Audio572330_PlaylistManager.setCurrentPlaylist(null);
        Audio572337_PlaylistManager.setLoadedPlaylist(null);
        Audio572334_PlaylistManager.setCurrentPlaylist(null);
        Audio572329_PlaylistManager.setCurrentPlaylist(null);
        Audio572333_PlaylistManager.setLoadedPlaylist(null);
        Audio572336_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Creates the manager and records what it broadcasts under its action prefix. */
    private <T extends Service> T manager(Class<T> type, String prefix) {
        // Only create() is run; each test then calls onHandleIntent itself, on this thread.
        T service = Robolectric.buildService(type).create().get();
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if all of its categories are in the filter, so adding
        // the default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The five broadcast actions, each under the manager's own prefix, e.g. prefix +
        // "broadcast.ERROR".
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return service;
    }

    /** The broadcasts so far, as "NAME" or "NAME:STATUS". */
    private List<String> sent() {
        // LocalBroadcastManager delivers on the main looper, so idling it first flushes any
        // pending broadcasts into the list.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps the text after the last dot. For example, an action ending in
            // broadcast.PLAYLIST_NOT_LOADED with status STALE becomes "PLAYLIST_NOT_LOADED:STALE".
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            names.add(status == null ? name : name + ":" + status);
        }
        return names;
    }

    /**
     * An explicit intent for the manager class, with action prefix + "action." + action. A null
     * filename still puts the FILENAME extra, holding null.
     */
    private static Intent action(Context context, Class<?> type, String prefix, String action, String filename) {
        Intent intent = new Intent(prefix + "action." + action, null, context, type);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /**
     * Two tracks, one asset and one remote URL, with a folder and repeat mode set, so a save and
     * load round trip has fields it could lose. The types are written as "Asset" and "REMOTE"; the
     * load test expects them read back as ASSET and REMOTE.
     */
    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Tones");
        expander.path = "Audio572330/playlist_3";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander.expand(new String[]{"tone_a.mp3", "http://127.0.0.1:8000/audio/remote_song.mp3"},
                new String[]{"Tone A", "Remote Song"}, new String[]{"A tone", "A song"},
                new String[]{"Asset", "REMOTE"}).build();
    }

    /** An EXPAND intent with Audio572330's five tracks. */
    private static Intent expandIntent(Intent expand) {
        // Only resource ids go in the intent; the manager reads the five tracks from these arrays
        // itself.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio572330_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio572330_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio572330_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio572330_track_types);
        return expand;
    }

    @Test
    public void saveThenLoadGivesBackTheSamePlaylistAndTheServiceTakesItUp() {
        String prefix = Audio572337_PlaylistManager.getActionPrefix();
        Audio572337_PlaylistManager manager = manager(Audio572337_PlaylistManager.class, prefix);
        Playlist saved = playlist("Audio572337");
        saved.author = "Me";
        // SAVE takes the playlist from the manager's static field. The AudioService gets the same
        // object so the test can see the load replace it.
        Audio572337_PlaylistManager.setLoadedPlaylist(saved);
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        service.setPlaylist(saved);

        // Clearing the static field between SAVE and LOAD shows that the loaded playlist comes
        // from the file, not from memory.
        manager.onHandleIntent(action(manager, Audio572337_PlaylistManager.class, prefix, "SAVE", FILE));
        Audio572337_PlaylistManager.setLoadedPlaylist(null);
        manager.onHandleIntent(Audio572337_PlaylistManager.createLoadIntent(manager, FILE));

        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), sent());
        assertEquals("Audio572337", broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A load of a file that was just written is expected to leave the stored status FRESH.
        assertEquals(LoadStatus.FRESH, Audio572337_PlaylistManager.readStatus(manager));
        Playlist loaded = Audio572337_PlaylistManager.getLoadedPlaylist();
        assertEquals(2, loaded.size());
        for (int i = 0; i < 2; i++) {
            assertTrue(loaded.getItem(i).isSameAs(saved.getItem(i)));
            assertEquals(saved.getItem(i).title, loaded.getItem(i).title);
            assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
        }
        assertEquals(AudioItem.Type.ASSET, loaded.getItem(0).type);
        assertEquals(AudioItem.Type.REMOTE, loaded.getItem(1).type);
        assertEquals("Audio572330/playlist_3", loaded.folder);
        assertEquals("Me", loaded.author);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // assertSame requires the running AudioService to hold the very object the manager loaded,
        // not an equal copy.
        assertSame(loaded, service.getPlaylist());
        controller.destroy();
    }

    @Test
    public void staleMissingAndEmptyFilesAreNotLoaded() throws Exception {
        String prefix = Audio572334_PlaylistManager.getActionPrefix();
        Audio572334_PlaylistManager manager = manager(Audio572334_PlaylistManager.class, prefix);
        // The file is written through PlaylistStore directly, not through a SAVE intent, so sent()
        // holds no PLAYLIST_SAVED.
        new Playlist.PlaylistStore(playlist("Audio572334")).save(manager, FILE);
        // A zero-length file exists, so its load gets past NOT_FOUND and is expected to fail on
        // reading, as ERROR_LOADING.
        new File(manager.getFilesDir(), "empty.json").createNewFile();
        // The file is at least 20 ms old when loaded against a 10 ms maximum age, so the load
        // reports STALE instead of FRESH.
        Thread.sleep(20);
        Intent stale = action(manager, Audio572334_PlaylistManager.class, prefix, "LOAD", FILE);
        stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);

        manager.onHandleIntent(stale);
        assertEquals(LoadStatus.STALE, Audio572334_PlaylistManager.getStatus(manager));
        // createLoadIntent sets no maximum age, so this load fails only because the file does not
        // exist.
        manager.onHandleIntent(Audio572334_PlaylistManager.createLoadIntent(manager, "missing.json"));
        assertEquals(LoadStatus.NOT_FOUND, Audio572334_PlaylistManager.getStatus(manager));
        manager.onHandleIntent(Audio572334_PlaylistManager.createLoadIntent(manager, "empty.json"));
        // Nothing listens for this second manager's actions, and sent() must hold exactly three
        // entries, so its outcome is checked through readStatus alone.
        Audio572333_PlaylistManager other = Robolectric.buildService(Audio572333_PlaylistManager.class).create().get();
        other.onHandleIntent(Audio572333_PlaylistManager.createLoadIntent(other, "empty.json"));

        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:NOT_FOUND",
                "PLAYLIST_NOT_LOADED:ERROR_LOADING"), sent());
        assertEquals(LoadStatus.ERROR_LOADING, Audio572333_PlaylistManager.readStatus(other));
        // None of the three failed loads may leave a playlist in the static field.
        assertNull(Audio572334_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysThenSavesIt() {
        // This manager's actions hang off getPrefsName, so both the filter and the intent use it.
        String prefix = Audio572330_PlaylistManager.getPrefsName();
        Audio572330_PlaylistManager manager = manager(Audio572330_PlaylistManager.class, prefix);
        // The source has no tracks, only a description. The test expects the expansion to keep
        // that description and take its tracks from the arrays.
        Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(manager);
        source.description = "Bundled and remote tones";
        Audio572330_PlaylistManager.setCurrentPlaylist(source.build());
        Intent expand = expandIntent(action(manager, Audio572330_PlaylistManager.class, prefix, "EXPAND", FILE));
        // SAVE_AFTER_EXPANDING makes the manager also write FILE, so PLAYLIST_SAVED follows
        // PLAYLIST_EXPANDED and the status ends as SAVED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        manager.onHandleIntent(expand);

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
        // This manager uses its class name as the playlist id it broadcasts.
        assertEquals(Audio572330_PlaylistManager.class.getName(), broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(LoadStatus.SAVED, Audio572330_PlaylistManager.readStatus(manager));
        Playlist expanded = Audio572330_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        assertEquals("Bundled and remote tones", expanded.description);
        assertEquals("Tone C", expanded.getItem(2).title);
        assertTrue(expanded.getItem(2).isAsset());
        // The track type decides caching: item 3 may be cached, while item 4, of a live type, may
        // not.
        assertTrue(expanded.getItem(3).isCacheable());
        assertTrue(expanded.getItem(4).type.isLive());
        assertFalse(expanded.getItem(4).isCacheable());
        assertEquals(0, expanded.getCurrentIndex());
        assertTrue(new File(manager.getFilesDir(), FILE).exists());
        // needsExpansion must report false for these arrays once they have been expanded.
        assertFalse(Playlist.needsExpansion(manager, R.array.Audio572330_track_types, R.array.Audio572330_track_files));
    }

    @Test
    public void everyManagerHandsTheExpandedPlaylistToTheService() {
        // All six managers share one AudioService, so each check also shows a manager replacing
        // the playlist that the previous manager left there.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        // Each manager has its own setter and prefix accessor, and each handler builds a fresh
        // manager instance for the expand intent.
        serviceTakesUpTheExpansion(service, Audio572329_PlaylistManager::setCurrentPlaylist,
                Audio572329_PlaylistManager.getActionPrefix(),
                expand -> Robolectric.buildService(Audio572329_PlaylistManager.class).create().get().onHandleIntent(expand));
        serviceTakesUpTheExpansion(service, Audio572330_PlaylistManager::setCurrentPlaylist,
                Audio572330_PlaylistManager.getPrefsName(),
                expand -> Robolectric.buildService(Audio572330_PlaylistManager.class).create().get().onHandleIntent(expand));
        serviceTakesUpTheExpansion(service, Audio572333_PlaylistManager::setLoadedPlaylist,
                Audio572333_PlaylistManager.getActionPrefix(),
                expand -> Robolectric.buildService(Audio572333_PlaylistManager.class).create().get().onHandleIntent(expand));
        serviceTakesUpTheExpansion(service, Audio572334_PlaylistManager::setCurrentPlaylist,
                Audio572334_PlaylistManager.getActionPrefix(),
                expand -> Robolectric.buildService(Audio572334_PlaylistManager.class).create().get().onHandleIntent(expand));
        serviceTakesUpTheExpansion(service, Audio572336_PlaylistManager::setCurrentPlaylist,
                Audio572336_PlaylistManager.actionPrefix(),
                expand -> Robolectric.buildService(Audio572336_PlaylistManager.class).create().get().onHandleIntent(expand));
        serviceTakesUpTheExpansion(service, Audio572337_PlaylistManager::setLoadedPlaylist,
                Audio572337_PlaylistManager.getActionPrefix(),
                expand -> Robolectric.buildService(Audio572337_PlaylistManager.class).create().get().onHandleIntent(expand));
        controller.destroy();
    }

    /** The service plays the source playlist; after the manager expands it, the service holds the expansion. */
    private static void serviceTakesUpTheExpansion(AudioService service, Consumer<Playlist> setSource, String prefix,
            Consumer<Intent> handle) {
        // The source has 2 tracks and the arrays have 5, so a size of 5 in the service can only
        // come from the expansion.
        Playlist source = playlist("Tones");
        service.setPlaylist(source);
        setSource.accept(source);

        // The intent names no component, so it works only because it is handed straight to
        // onHandleIntent.
        handle.accept(expandIntent(new Intent(prefix + "action.EXPAND")));
        // Idled so that anything the manager posted to the main looper has run before the service
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The prefix is the assertion message, so a failure names the manager.
        assertEquals(prefix, 5, service.getPlaylist().size());
        assertEquals("Tone C", service.getPlaylist().getItem(2).title);
    }

    @Test
    public void expandWithoutSourceAndCancelledLoadEndInErrors() {
        String prefix = Audio572336_PlaylistManager.actionPrefix();
        Audio572336_PlaylistManager manager = manager(Audio572336_PlaylistManager.class, prefix);
        // setUp cleared the source playlist, so EXPAND has nothing to expand. It ends in
        // ERROR_EXPANDING, broadcast under the ERROR action.
        manager.onHandleIntent(action(manager, Audio572336_PlaylistManager.class, prefix, "EXPAND", FILE));
        assertEquals(LoadStatus.ERROR_EXPANDING, Audio572336_PlaylistManager.readStatus(manager));

        // CANCEL goes through onStartCommand, while the load after it is handled directly. The
        // test expects that earlier cancel to make the load end as CANCELLED_LOADING.
        manager.onStartCommand(action(manager, Audio572336_PlaylistManager.class, prefix, "CANCEL", null), 0, 1);
        manager.onHandleIntent(Audio572336_PlaylistManager.buildLoadIntent(manager, FILE));

        assertEquals(List.of("ERROR:ERROR_EXPANDING", "ERROR:CANCELLED_LOADING"), sent());
        assertEquals(LoadStatus.CANCELLED_LOADING, Audio572336_PlaylistManager.readStatus(manager));
    }

    @Test
    public void m3uEntryExpandsIntoRemoteTracksAndAMissingListFails() throws Exception {
        // try-with-resources stops the server even when an assertion fails.
        try (LoopbackServer server = new LoopbackServer()) {
            // The body holds an #EXTINF title, an absolute URL, a blank line, a comment and a
            // relative path. The test expects only the two paths to become tracks.
            server.serve("/lists/radio.m3u", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:120,First Song\n"
                    + "http://127.0.0.1:8000/a.mp3\n\n# comment\nsongs/b.mp3\n").getBytes());
            String list = server.url("/lists/radio.m3u");

            // Entry 0 is an m3u list that expands into two tracks, so the asset entry after it
            // moves to index 2.
            Playlist playlist = new Playlist.PlaylistExpander("id", "Radio").expand(
                    new String[]{list, "tone_a.mp3"}, new String[]{"Radio", "Tone A"}, new String[]{"Hits", ""},
                    new String[]{"m3u", "asset"}).build();
            // No context is registered for this path, so the server answers it with 404. The test
            // expects a single list that fails this way to make build() return null.
            Playlist failed = new Playlist.PlaylistExpander("id", "Radio").expand(
                    new String[]{server.url("/lists/missing.m3u")}, new String[]{"Radio"}, new String[]{""},
                    new String[]{"M3U"}).build();

            assertEquals(3, playlist.size());
            // The #EXTINF line titles the track after it. The relative entry has no such line and
            // takes the entry's own title, Radio.
            assertEquals("First Song", playlist.getItem(0).title);
            assertEquals("http://127.0.0.1:8000/a.mp3", playlist.getUri(0));
            assertEquals("Radio", playlist.getItem(1).title);
            // songs/b.mp3 resolves against the list's URL /lists/radio.m3u, giving
            // /lists/songs/b.mp3 on the same server.
            assertEquals(server.url("/lists/songs/b.mp3"), playlist.getUri(1));
            assertTrue(playlist.getItem(1).isCacheable());
            assertEquals(AudioItem.Type.ASSET, playlist.getItem(2).type);
            assertNull(failed);
        }
    }

    @Test
    public void cancelStopsAnExpansionWaitingOnItsList() throws Exception {
        // firstLineSent tells the test that one track has gone out; released holds back the other
        // two until after the cancel.
        CountDownLatch firstLineSent = new CountDownLatch(1);
        CountDownLatch released = new CountDownLatch(1);
        try (LoopbackServer server = new LoopbackServer()) {
            server.handle("/slow.m3u", exchange -> {
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write("http://127.0.0.1:8000/a.mp3\n".getBytes());
                    out.flush();
                    firstLineSent.countDown();
                    // Waits up to 10 seconds for the test to cancel before sending the last two
                    // tracks.
                    released.await(10, TimeUnit.SECONDS);
                    out.write("http://127.0.0.1:8000/b.mp3\nhttp://127.0.0.1:8000/c.mp3\n".getBytes());
                } catch (InterruptedException | java.io.IOException e) {
                    // the client may have gone
                }
            });
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Slow");
            String[] one = {server.url("/slow.m3u")};
            // expand blocks while it reads the list, so it runs on its own thread and this thread
            // can cancel it.
            Thread worker = new Thread(() -> expander.expand(one, new String[]{"Slow"}, new String[]{""},
                    new String[]{"m3u"}));
            worker.start();
            assertTrue(firstLineSent.await(10, TimeUnit.SECONDS));
            // Gives the worker time to take in the first line, which is the one track the final
            // size expects.
            Thread.sleep(200);
            assertTrue(expander.isRunning());

            // The cancel comes before the rest of the list is released, so the expander is
            // expected to stop with 1 track rather than 3.
            expander.cancel();
            released.countDown();
            // The join has a timeout, so a cancel that does not stop the worker fails through
            // isAlive instead of hanging the test.
            worker.join(5000);

            assertFalse(worker.isAlive());
            assertTrue(expander.isCancelled());
            assertEquals(1, expander.build().size());
        }
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatAndPlayModes() {
        Playlist playlist = new Playlist.PlaylistExpander("id", "Three").expand(new String[]{"a", "b", "c"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
        playlist.setCurrentIndex(2);
        // With the playlist's initial repeat mode, a completion on the last of 3 tracks returns -1
        // and keeps index 2. A manual advance wraps to 0, and previous wraps from 0 back to 2.
        assertEquals(-1, playlist.advance(Playlist.Trigger.COMPLETION));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, playlist.advance(Playlist.Trigger.MANUAL));
        assertEquals(2, playlist.previous());
        // ONE_TRACK makes a completion return the same index, 2; ALL_TRACKS makes it wrap to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, playlist.advance(Playlist.Trigger.COMPLETION));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, playlist.advance(Playlist.Trigger.COMPLETION));

        playlist.playMode = Playlist.PlayMode.SHUFFLE;
        // In shuffle mode the current track plus two completions must visit each of the 3 tracks.
        // The completion after that is expected to return 0.
        playlist.shuffle();
        boolean[] played = new boolean[3];
        played[playlist.getCurrentIndex()] = true;
        for (int i = 0; i < 2; i++) {
            played[playlist.advance(Playlist.Trigger.COMPLETION)] = true;
        }
        assertTrue(played[0] && played[1] && played[2]);
        assertEquals(0, playlist.advance(Playlist.Trigger.COMPLETION));
    }
}
