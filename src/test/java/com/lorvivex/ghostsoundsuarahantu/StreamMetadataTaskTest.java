/*
 * Runs StreamMetadataTask against a local server that answers like a stream's status page, reached
 * by routing http through a loopback proxy, and checks the DownloadResult and the messages it
 * hands its callback. AsyncTasks run in place, so execute() does the background work at once and
 * idle() delivers the result on the main looper. Each read expects exactly one result, and
 * messages records every code and text pair sent along the way.
 */
package com.lorvivex.ghostsoundsuarahantu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import shoutcast.ShoutcastServer;

/** The SHOUTCAST status page as StreamMetadataTask reads it, from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTaskTest {

    /**
     * This host is never resolved; the proxy set in readThrough sends the request to the local
     * server whatever the host.
     */
    private static final String STREAM = "http://radio.example.com:8000/;";

    private final List<DownloadResult> results = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    @Before
    public void runTasksInPlace() {
        // Runnable::run makes execute do the background work on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private DownloadResult read(String streamUrl) {
        new StreamMetadataTask(new Downloader.DownloadCallback() {
            @Override
            public void onDownloadFinished(DownloadResult result) {
                results.add(result);
            }

            @Override
            public void onDownloadMessage(String message, int code) {
                messages.add(code + " " + message);
            }
        }).execute(streamUrl);
        TestSupport.idle();
        // Exactly one onDownloadFinished per execute, even when the server does not answer.
        assertEquals(1, results.size());
        return results.get(0);
    }

    private DownloadResult readThrough(ShoutcastServer server) {
        TestSupport.proxyTo(server.port());
        try {
            return read(STREAM);
        } finally {
            TestSupport.clearProxy();
            server.close();
        }
    }

    @Test
    public void onlineServerGivesItsNumbersAndSong() throws Exception {
        // Going by the assertions, the arguments are current listeners 12, status 1, peak 40, max
        // 100, unique 9, bitrate 128, then the song title.
        DownloadResult result = readThrough(new ShoutcastServer(12, 1, 40, 100, 9, 128, "Night Wind, Part 2"));
        assertEquals(1, result.status);
        assertEquals(12, result.currentListeners);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Night Wind, Part 2", result.getSongTitle());
        assertEquals(0, messages.size());
    }

    @Test
    public void offlineServerGivesStatusZero() throws Exception {
        DownloadResult result = readThrough(new ShoutcastServer(0, 0, 3, 100, 0, 64, ""));
        assertEquals(0, result.status);
        assertEquals("", result.getSongTitle());
    }

    @Test
    public void serverThatDoesNotAnswerIsReportedWithItsAddress() throws Exception {
        int closedPort;
        // Binding to port 0 picks a free port, and closing the socket frees it, so the address
        // below has nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String stream = "http://127.0.0.1:" + closedPort + "/;";
        // assertSame: the task passes on the shared empty result rather than a new one.
        assertSame(DownloadResult.empty(), read(stream));
        assertEquals(List.of(Downloader.NO_ANSWER + " " + stream), messages);
    }
}
