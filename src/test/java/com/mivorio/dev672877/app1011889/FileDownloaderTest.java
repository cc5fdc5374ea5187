/*
 * Runs FileDownloader's onHandleIntent against a local HTTP server and checks the files it writes
 * and the order of the local broadcasts it sends. setUp makes a fresh server on a free loopback
 * port and a new downloader service, and records every broadcast of the five download actions;
 * tearDown stops the server. request builds a download intent, and actions idles the main looper
 * before it lists the recorded actions. The cancel test runs the download on its own thread and
 * uses latches to hold the server partway through the body, so the cancel arrives while bytes are
 * still due.
 */
package com.mivorio.dev672877.app1011889;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final List<Intent> broadcasts = new ArrayList<>();
    private LoopbackServer server;
    private FileDownloader downloader;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The files directory serves both as a target folder and as the parent of target files,
        // and it must be empty after failed downloads.
        dir = downloader.getFilesDir();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(downloader).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent request(String uri, File to) {
        Intent intent = new Intent(downloader, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        // Leaving the target out is the invalid-parameter case.
        if (to != null) {
            intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getAbsolutePath());
        }
        // An extra of the caller's own, which the result broadcast must carry back.
        intent.putExtra("request", "mine");
        return intent;
    }

    private List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void downloadsTheSameBytesIntoAFolder() throws Exception {
        // The body is large enough that the test expects at least one progress broadcast between
        // the first and last.
        byte[] body = new byte[100000];
        Arrays.fill(body, (byte) 7);
        server.serve("/song.mp3", "audio/mpeg", body);

        // The target is the folder, so the file takes its name from the last segment of the URI,
        // song.mp3.
        downloader.onHandleIntent(request(server.url("/song.mp3"), dir));

        File file = new File(dir, "song.mp3");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        List<String> actions = actions();
        assertEquals(FileDownloader.BROADCAST_DOWNLOADING, actions.get(0));
        assertTrue(actions.contains(FileDownloader.BROADCAST_PROGRESS));
        assertEquals(FileDownloader.BROADCAST_DOWNLOADED, actions.get(actions.size() - 1));
        Intent downloaded = broadcasts.get(broadcasts.size() - 1);
        // The result names the file that was written, not the folder that was given.
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals("mine", downloaded.getStringExtra("request"));
    }

    @Test
    public void keepsAnExistingFileWithoutOverwrite() throws Exception {
        server.serve("/a.mp3", "audio/mpeg", new byte[]{1, 2, 3});
        File file = new File(dir, "a.mp3");
        Files.write(file.toPath(), new byte[]{9});
        Intent intent = request(server.url("/a.mp3"), file);
        // With overwrite off and the file already present, the server must see no request (its
        // counter stays 0), the byte 9 must remain, and only DOWNLOADED is sent.
        intent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);

        downloader.onHandleIntent(intent);

        assertEquals(0, server.requests.get());
        assertArrayEquals(new byte[]{9}, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADED), actions());
    }

    @Test
    public void missingTargetIsAnError() {
        downloader.onHandleIntent(request(server.url("/a.mp3"), null));

        // The error comes without a DOWNLOADING broadcast before it.
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_ERROR), actions());
        assertEquals(downloader.getString(R.string.error_invalid_parameters),
                broadcasts.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void notFoundAndUnacceptableTypesAreErrorsWithNoFile() {
        // No context exists for /missing.mp3, so the server answers 404. /page.mp3 is served as
        // HTML with a charset parameter, yet it must still match the unacceptable type text/html.
        server.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        File missing = new File(dir, "missing.mp3");
        File page = new File(dir, "page.mp3");
        Intent html = request(server.url("/page.mp3"), page);
        html.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                new ArrayList<>(Arrays.asList("text/html")));

        downloader.onHandleIntent(request(server.url("/missing.mp3"), missing));
        downloader.onHandleIntent(html);

        assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_ERROR,
                FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_ERROR), actions());
        assertFalse(missing.exists());
        assertFalse(page.exists());
        // No partial file is left behind either.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        CountDownLatch firstChunkSent = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // Declares 2000 bytes but sends only 1000, then blocks until the test cancels, so the
        // download stops partway through the body.
        server.handle("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                firstChunkSent.countDown();
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (InterruptedException | java.io.IOException e) {
                // the client may have gone
            }
        });
        String uri = server.url("/slow.mp3");
        File file = new File(dir, "slow.mp3");
        // onHandleIntent blocks while it reads the body, so it runs on its own thread while this
        // thread sends the cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request(uri, file)));
        worker.start();
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));
        // Gives the worker time to read the first chunk before the cancel.
        Thread.sleep(200);

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, downloader, FileDownloader.class);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        // The cancel goes through onStartCommand and names the download by its source URI.
        downloader.onStartCommand(cancel, 0, 1);
        // Releasing the server lets the blocked read return, so the worker can see the cancel and
        // finish within the join.
        cancelled.countDown();
        worker.join(10000);

        assertTrue(actions().contains(FileDownloader.BROADCAST_CANCELLED));
        assertFalse(actions().contains(FileDownloader.BROADCAST_DOWNLOADED));
        assertFalse(file.exists());

        // a cancel for another download is queued as well, and is no download request there
        Intent other = new Intent(FileDownloader.ACTION_CANCEL, null, downloader, FileDownloader.class);
        other.putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/other.mp3"));
        // Counts the broadcasts so far, so the next step can be shown to add none.
        int sent = actions().size();
        downloader.onHandleIntent(other);
        assertEquals(sent, actions().size());
    }
}
