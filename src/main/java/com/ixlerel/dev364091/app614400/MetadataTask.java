package com.ixlerel.dev364091.app614400;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics page of a live Shoutcast stream, "7.html" at the root of the stream's
 * server, whose text is "current listeners,status,peak,maximum,unique listeners,bitrate,song
 * title". The figures or the error go to the provider from the worker thread; a cancelled task
 * reports nothing.
 */
public class MetadataTask extends AsyncTask<String, Void, Void> implements PendingTask {

    /** The page does not hold the seven values. */
    public static final int REASON_BAD_HTML = -1;
    /** The server could not be reached or read; a later try may work. */
    public static final int REASON_UNREACHABLE = -2;
    /** The server answered with an HTTP error: it serves no statistics page. */
    public static final int REASON_NO_PAGE = -3;

    private final StreamMetadataProvider provider;

    public MetadataTask(StreamMetadataProvider provider) {
        this.provider = provider;
    }

    @Override
    protected Void doInBackground(String... urls) {
        String url = urls[0];
        StreamMetadata metadata = null;
        int reason;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast servers send the stream itself instead of the page to clients that are not
            // browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    reason = REASON_NO_PAGE;
                } else {
                    // Set before parsing, so a null from parse reports a page without the seven
                    // values.
                    reason = REASON_BAD_HTML;
                    metadata = parse(read(connection.getInputStream()));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failure while reading the page also counts as unreachable, not only a failed
            // connection.
            reason = REASON_UNREACHABLE;
        }
        // A task cancelled during the request reports neither the figures nor the error.
        if (isCancelled()) {
            return null;
        }
        if (metadata != null) {
            provider.onStreamMetadata(metadata);
        } else {
            provider.onMetadataError(url, reason);
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The whole page is held in memory and decoded as UTF-8, whatever charset the server
            // declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The page's text without its tags and entities, split at the first six commas (the song
     * title may hold more); null when it is not seven values with six numbers.
     */
    @SuppressWarnings("deprecation")
    private static StreamMetadata parse(String html) {
        // The limit of 7 keeps commas in the title: "1,1,2,32,1,128,Artist, Song" gives seven
        // values, the last of them "Artist, Song".
        String[] values = Html.fromHtml(html).toString().trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            // A value that the constructor cannot read as a number throws NumberFormatException,
            // which makes the page unusable.
            return new StreamMetadata(values);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
