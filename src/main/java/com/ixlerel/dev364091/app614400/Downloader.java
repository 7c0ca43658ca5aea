package com.ixlerel.dev364091.app614400;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file, telling a callback the total size and the progress; the callback
 * can stop the download.
 */
public class Downloader {

    interface DownloadCallback {
        int getProgressInterval();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);

        void onTotalBytes(long total);
    }

    /**
     * Sends the Accept header and follows redirects. A status other than 2xx, or a Content-Type
     * among unacceptableMimeTypes, throws IOException. A download that fails or is stopped leaves
     * no file behind.
     */
    static void download(String fromUri, File file, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // Set only after the whole body is written and the final report did not stop it. The outer
        // finally deletes the file in every other case.
        boolean complete = false;
        try {
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String contentType = connection.getContentType();
            // Only the media type is compared: "audio/mpeg; charset=x" is checked as "audio/mpeg".
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // the callback derives its interval from the total
            callback.onTotalBytes(connection.getContentLength());
            // The total passed above is -1 when the server sends no Content-Length.
            final int interval = callback.getProgressInterval();
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                long progress = 0;
                long reported = 0;
                boolean stopped = false;
                int read;
                // stopped is checked before the next read, so a stop leaves at most the current
                // buffer written.
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    progress += read;
                    // An interval of 0 or less reports after every read. With interval 100000 and
                    // full 8192-byte reads, the reports come at 106496, then at 212992.
                    if (progress - reported >= interval) {
                        reported = progress;
                        stopped = callback.onProgress(progress);
                    }
                }
                // the last report also lets a stop that came after the last interval drop the file
                complete = !stopped && !callback.onProgress(progress);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
