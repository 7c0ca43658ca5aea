/*
 * Checks two of the error reasons MetadataTask reports: a host that refuses the connection, and a
 * server that answers but has no page. Results records the callbacks the task makes. fetch runs
 * the task and waits at most ten seconds on its result.
 */
package com.ixlerel.dev364091.app614400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Records what a task reports. */
    static class Results implements StreamMetadataProvider {
        /**
         * Stays null when the task reports an error instead of metadata.
         */
        StreamMetadata metadata;
        String errorUrl;
        int reason;

        @Override
        public void onStreamMetadata(StreamMetadata metadata) {
            this.metadata = metadata;
        }

        @Override
        public void onMetadataError(String url, int reason) {
            errorUrl = url;
            this.reason = reason;
        }
    }

    private static Results fetch(String url) throws Exception {
        Results results = new Results();
        // get blocks until the task's background work ends, so the callbacks have run when it
        // returns.
        new MetadataTask(results).execute(new String[]{url}).get(10, TimeUnit.SECONDS);
        return results;
    }

    /** The screens' tests take a page that does not parse; these are the other two reasons. */
    @Test
    public void metadataTaskReportsWhyThereIsNoMetadata() throws Exception {
        // Binding port 0 gets a free port. Closing the socket leaves nothing listening there, so
        // the connection is refused.
        ServerSocket socket = new ServerSocket(0);
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        Results unreachable = fetch(closed);
        assertNull(unreachable.metadata);
        assertEquals(closed, unreachable.errorUrl);
        assertEquals(MetadataTask.REASON_UNREACHABLE, unreachable.reason);

        // A server with no contexts answers every request with 404, so the host is reachable but
        // has no page.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            assertEquals(MetadataTask.REASON_NO_PAGE, fetch(stream).reason);
        } finally {
            server.stop(0);
        }
    }
}
