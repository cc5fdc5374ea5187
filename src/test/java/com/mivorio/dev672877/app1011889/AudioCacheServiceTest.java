/*
 * Robolectric tests of AudioCacheService that drive its download, delete, save and load actions
 * against a local HTTP server and check the broadcasts, cached files, cache maps and started
 * services. setUp registers one receiver for seven broadcast actions, forces the network to read
 * as online and makes AsyncTasks run inline. Each test sends intents through start(), which hands
 * them to the service and then drains the started-service queue, running the four helper services
 * synchronously. tearDown undoes the static state (receiver, online override, registered cache
 * maps) so one test's maps and receivers never reach the next.
 */
package com.mivorio.dev672877.app1011889;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, extra and broadcast name below is built from this prefix, so it must match the
     * names the service uses.
     */
    private static final String P = "com.mivorio.dev672877.app1011889.";
    /**
     * Broadcast suffixes in the order they arrived, e.g. "DOWNLOADED" for the full action ending
     * in AudioCache.broadcast.DOWNLOADED.
     */
    private final List<String> actions = new ArrayList<>();
    /**
     * Started-service intents that runStartedServices does not run itself, such as the autoplay
     * intent's target.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Not real audio; the tests only compare the cached file with these bytes.
     */
    private final byte[] song = "ID3 not really a song".getBytes();
    private Application app;
    private LoopbackServer server;
    private AudioCacheService service;
    /**
     * A second service instance, used only by the reload test; tearDown destroys it when it was
     * set.
     */
    private AudioCacheService fresh;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LoopbackServer();
        server.serve("/song.mp3", "audio/mpeg", song);
        // Forces NetworkState to read as online; the offline case sets false and tearDown resets
        // it to null.
        NetworkState.onlineOverride = true;
        // AsyncTasks then run on the calling thread at once, so their results are in place before
        // the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the suffix after the broadcast prefix, so assertions can list short
                // names.
                actions.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only create() is called, so setUp starts no command; each test sends its own.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so every receiver leaves it
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.onDestroy();
        if (fresh != null) {
            fresh.onDestroy();
        }
        server.close();
        NetworkState.onlineOverride = null;
        // Clears the static registrations for the three file names the tests use.
        for (String name : new String[]{"a.dat", "b.dat", "old.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    /** Starts the service with an intent as the activities' fallbacks do, then runs the chain. */
    private void start(AudioCacheService service, String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        // Calls onStartCommand directly with flags 0 and start id 1, bypassing the system's
        // delivery.
        service.onStartCommand(intent, 0, 1);
        runStartedServices();
    }

    /** Runs each service the app started, as the system would, until none is left. */
    private void runStartedServices() {
        Intent next;
        // Loops until the queue is empty, so a service started by another helper while this loop
        // runs is also run.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // Each helper is built and its onHandleIntent called on this thread, so its work
                // is finished when the call returns.
                Robolectric.buildService(FileDownloader.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class, next).create().get().onHandleIntent(next);
            } else {
                otherStarts.add(next);
            }
            // Delivers the broadcasts and callbacks the helper posted before the next started
            // service is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Also idles once when no service was started, so broadcasts from onStartCommand itself
        // still arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String download(AudioCacheService service) {
        String url = server.url("/song.mp3");
        start(service, "DOWNLOAD", "FROM_URI", url);
        return url;
    }

    @Test
    public void downloadCachesTheFileAndSendsTheAutoplayIntent() throws Exception {
        String url = server.url("/song.mp3");
        Intent play = new Intent("play", null, app, AudioCacheService.class);
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        intent.putExtra(P + "extra.AUTOPLAY", true);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT",
                PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));

        service.onStartCommand(intent, 0, 1);
        runStartedServices();

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions);
        assertTrue(service.isCached(url));
        assertArrayEquals(song, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        // The autoplay intent is the only other start, which shows the service sent it after the
        // download.
        assertEquals(1, otherStarts.size());
        assertEquals("play", otherStarts.get(0).getAction());
    }

    @Test
    public void cachedUrlIsFetchedAgainOnlyWhenItsFileIsGone() {
        String url = download(service);
        actions.clear();

        download(service);

        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), actions);
        // One request in all: the second DOWNLOAD found the URL cached and fetched nothing.
        assertEquals(1, server.requests.get());
        // the second request started no download, so the service leaves the foreground again
        assertTrue(shadowOf(service).isForegroundStopped());

        // Deleting the cached file should make the next DOWNLOAD fetch again, giving a second
        // request.
        assertTrue(new File(service.getFilePath(url)).delete());
        download(service);

        assertEquals(2, server.requests.get());
        assertTrue(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void failedDownloadsAndOfflineRequestsEndInError() {
        server.serve("/page.mp3", "text/html", "<html></html>".getBytes());
        String missing = server.url("/missing.mp3");
        String page = server.url("/page.mp3");

        start(service, "DOWNLOAD", "FROM_URI", missing);
        start(service, "DOWNLOAD", "FROM_URI", page);
        NetworkState.onlineOverride = false;
        download(service);

        // Trace: the missing path gives DOWNLOADING then ERROR, the html page the same, and the
        // offline request only ERROR, since no download begins.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), actions);
        assertFalse(service.isCached(missing));
        assertFalse(service.isCached(page));
        // Failed downloads leave no partial file in the cache directory.
        assertEquals(0, new File(service.getDirectory()).list().length);
        assertTrue(otherStarts.isEmpty());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = download(service);
        File file = new File(service.getFilePath(url));
        actions.clear();

        start(service, "DELETE", "FROM_URI", url);

        assertEquals(Arrays.asList("DELETED"), actions);
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void savedCacheLoadsBackInAFreshService() {
        String url = download(service);
        String path = service.getFilePath(url);
        start(service, "SAVE_CACHE", "FILENAME", "a.dat");
        assertTrue(actions.contains("SAVED"));
        service.onDestroy();
        // as in a new process, no map is registered
        AudioCacheService.registerCacheMap("a.dat", null);
        actions.clear();

        fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // LOADED is only taken for the current file, which the activities name when they bind
        fresh.setCurrentFile("a.dat");
        runStartedServices();
        start(fresh, "LOAD_CACHE", "FILENAME", "a.dat");

        // One LOADED from naming a.dat as current and one from the explicit LOAD_CACHE request.
        assertEquals(Arrays.asList("LOADED", "LOADED"), actions);
        assertTrue(fresh.isCached(url));
        assertEquals(path, fresh.getFilePath(url));
        assertEquals(CacheItem.State.DOWNLOADED, fresh.getCacheItem(url).state);
    }

    @Test
    public void entriesGatheredBeforeTheFirstCacheFileAreMergedIntoIt() throws Exception {
        // A map written to a.dat before the service knows that file, so setCurrentFile has to
        // combine it with the download already held in memory.
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setStatus("http://stored", CacheItem.Status.DOWNLOADED);
        stored.writeFile(app, "a.dat");
        String url = download(service);

        service.setCurrentFile("a.dat");
        runStartedServices();

        assertTrue(service.isCached(url));
        assertTrue(service.containsItem("http://stored"));
    }

    @Test
    public void downloadFinishingAfterTheCacheChangedIsRecordedInItsOwnFile() throws Exception {
        // The download starts with a.dat current and is only run after the switch to b.dat, once
        // runStartedServices is called.
        service.setCurrentFile("a.dat");
        String url = server.url("/song.mp3");
        service.download(url);
        service.setCurrentFile("b.dat");
        actions.clear();

        runStartedServices();

        assertTrue(actions.contains("DOWNLOADED"));
        // The finished download lands in a.dat's map and file, not in the now-current b.dat map.
        assertFalse(service.containsItem(url));
        assertTrue(AudioCacheService.getCacheMap("a.dat").isCached(url));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFile(app, "a.dat");
        assertArrayEquals(song, Files.readAllBytes(new File(saved.getFilePath(url)).toPath()));
    }

    @Test
    public void mergeAndDeleteTakesInAnOldFileOnce() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("http://old", CacheItem.Status.DOWNLOADED);
        old.writeFile(app, "old.dat");
        service.setCurrentFile("a.dat");
        String url = download(service);
        actions.clear();

        // The first call loads old.dat into the current map and deletes the file.
        service.mergeAndDelete("old.dat");
        runStartedServices();
        // The second call finds no old.dat, so it sends no LOADED and starts nothing, as the
        // assertions below check.
        service.mergeAndDelete("old.dat");

        assertEquals(Arrays.asList("LOADED"), actions);
        assertTrue(service.containsItem("http://old"));
        assertTrue(service.isCached(url));
        assertFalse(app.getFileStreamPath("old.dat").exists());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // With room for two entries, the listener records "url success" for each evicted entry.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> deleted.add(url + " " + success));
        for (String url : new String[]{"u1", "u2", "u3"}) {
            // Reading u1 just before u3 is added makes u2 the least recently used, so adding u3
            // evicts u2 and not u1.
            if (url.equals("u3")) {
                map.getCacheItem("u1");
            }
            map.setStatus(url, CacheItem.Status.DOWNLOADED);
            map.setPath(url, url);
            // Writes a real file at each URL's cache path, so eviction has a file to delete.
            new File(service.getCachePath(url)).getParentFile().mkdirs();
            Files.write(new File(service.getCachePath(url)).toPath(), song);
        }
        // Idles the main looper before checking, so any eviction work queued there has run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("u2 true"), deleted);
        assertTrue(map.contains("u1"));
        assertFalse(map.contains("u2"));
        assertFalse(new File(service.getCachePath("u2")).exists());
    }
}
