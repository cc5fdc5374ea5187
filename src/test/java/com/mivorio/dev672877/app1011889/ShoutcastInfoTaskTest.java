/*
 * Runs ShoutcastInfoTask against a loopback HTTP server and checks which listener callback it
 * makes. Each test serves a page at /7.html but passes the stream URI /stream, so the task is
 * expected to fetch that status page from the same server. readStatus drives one task to its end
 * and returns the single outcome: a ShoutcastStatus or the failed URI.
 */
package com.mivorio.dev672877.app1011889;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {
    /**
     * Collects callback outcomes in order; readStatus removes each one, so a single test can read
     * twice.
     */
    private final List<Object> results = new ArrayList<>();
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Object readStatus(String uri) throws Exception {
        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
            @Override
            public void onStatusRead(ShoutcastStatus status) {
                results.add(status);
            }

            @Override
            public void onStatusFailed(String uri) {
                results.add(uri);
            }
        });
        // get() only waits for the background work; the listener runs on the main looper, which
        // must be idled next or results stays empty.
        task.execute(uri).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.remove(0);
    }

    private void serve(String body) {
        server.serve("/7.html", "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsTheStatusPageOfTheStreamServer() throws Exception {
        // Six numbers come first and the rest, commas included, is the song title.
        serve("<html><body>12,1,40,100,9,128,Band, The - Song, Part 2</body></html>");

        ShoutcastStatus status = (ShoutcastStatus) readStatus(server.url("/stream"));

        assertEquals(12, status.currentListeners);
        assertEquals(1, status.streamStatus);
        assertEquals(40, status.peakListeners);
        assertEquals(100, status.maxListeners);
        assertEquals(9, status.uniqueListeners);
        assertEquals(128, status.bitrate);
        assertEquals("Band, The - Song, Part 2", status.getSongTitle());
    }

    @Test
    public void aPageThatIsNoStatusFailsWithTheUriAndAMissingPageGivesTheEmptyStatus() throws Exception {
        String uri = server.url("/stream");
        // With nothing served, the task gives the shared empty status, not a failure.
        assertSame(ShoutcastStatus.empty(), readStatus(uri));

        serve("<html><body>Server is down, try later</body></html>");
        assertEquals(uri, readStatus(uri));
    }
}
