package com.ixlerel.dev364091.app614400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final List<HttpServer> servers = new ArrayList<>();

    /** Records what a task reports. */
    static class Results implements StreamMetadataProvider, StreamInfoProvider {
        StreamMetadata metadata;
        String errorUrl;
        int reason;
        StreamInfo info;
        boolean infoError;

        @Override
        public void onStreamMetadata(StreamMetadata metadata) {
            this.metadata = metadata;
        }

        @Override
        public void onMetadataError(String url, int reason) {
            errorUrl = url;
            this.reason = reason;
        }

        @Override
        public void onStreamInfo(StreamInfo info) {
            this.info = info;
        }

        @Override
        public void onStreamInfoError() {
            infoError = true;
        }
    }

    /** Serves page as /7.html (none when null) from 127.0.0.1 and returns a stream url there. */
    private String serve(final String page) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        if (page != null) {
            server.createContext("/7.html", exchange -> {
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private static Results fetch(String url) throws Exception {
        Results results = new Results();
        new MetadataTask(results).execute(new String[]{url}).get(10, TimeUnit.SECONDS);
        return results;
    }

    @Test
    public void metadataTaskParsesTheStatisticsPage() throws Exception {
        String url = serve("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>7,1,12,100,5,128,Band &amp; Co - Song, Part 2</body></html>");
        StreamMetadata metadata = fetch(url).metadata;
        assertEquals(7, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(12, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(5, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band & Co - Song, Part 2", metadata.getSongTitle());
    }

    @Test
    public void metadataTaskReportsWhyThereIsNoMetadata() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        Results unreachable = fetch(closed);
        assertNull(unreachable.metadata);
        assertEquals(closed, unreachable.errorUrl);
        assertEquals(MetadataTask.REASON_UNREACHABLE, unreachable.reason);

        assertEquals(MetadataTask.REASON_BAD_HTML, fetch(serve("<html><body>Server is down</body></html>")).reason);
        assertEquals(MetadataTask.REASON_NO_PAGE, fetch(serve(null)).reason);
    }

    @Test
    public void assetInfoTaskReadsTheTags() throws Exception {
        File track = File.createTempFile("track", ".mp3");
        try (OutputStream out = new FileOutputStream(track)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor descriptor = new AssetFileDescriptor(
                ParcelFileDescriptor.open(track, ParcelFileDescriptor.MODE_READ_ONLY), 0, track.length());
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), 0, track.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Results results = new Results();
        new AssetInfoTask(results).execute(descriptor).get(10, TimeUnit.SECONDS);
        assertEquals("Song", results.info.title);
        assertEquals("Band", results.info.artist);
        assertEquals("Album", results.info.album);
        assertEquals("1999", results.info.year);
        track.delete();
    }
}
