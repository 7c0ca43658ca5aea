/*
 * Runs downloads one at a time on the IntentService worker thread and reports each stage through
 * local broadcasts. A start intent carries the source URI, the target path and options.
 * onHandleIntent checks them, and downloadFile resolves the target file, holds a Wi-Fi lock and
 * hands the transfer to Downloader with a DownloadProgressListener. The outcome is broadcast as
 * downloaded, cancelled or error. Cancel intents are matched in onStartCommand on the main thread
 * against the URI and timestamp of the running download, setting volatile flags that the listener
 * reads to stop the transfer.
 */
package com.ixlerel.dev364091.app614400;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads any file specified by a URI to a storage location specified by a path.
 */
public class FileDownloader extends IntentService {
    /**
     * Set in onCreate, so every broadcast helper depends on onCreate having run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * These fields describe the download in progress. They are volatile because onStartCommand
     * reads and writes them on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    private volatile boolean cancelled;
    /**
     * Listener of the current download, replaced for each download. It is kept here so that a
     * cancel or onDestroy can flag it directly.
     */
    DownloadProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was matched against the running download when it arrived.
        if ("com.ixlerel.dev364091.app614400.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // A cancel of an earlier download does not carry over to this one.
        cancelled = false;
        fromUri = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev364091.app614400.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev364091.app614400.extra.UNACCEPTABLE_MIME_TYPES");
        // When this extra is absent, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev364091.app614400.extra.OVERWRITE", true);

        // A missing URI or path is reported as an error and no download is attempted.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancel flag is checked first, so a cancelled download reports CANCELLED whatever
            // downloadFile returned. A null file without a cancel means downloadFile has already
            // broadcast an error.
            if (cancelled)
                broadcastCancelled(fromUri, intent);
            else if (file != null)
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev364091.app614400.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.ixlerel.dev364091.app614400.extra.TIMESTAMP", 0);
                // Stale cancels are ignored. If the running download started with timestamp 1000,
                // a cancel carrying 900 is rejected while 1000 or 1200 match. A zero on either
                // side skips this check.
                final boolean valid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A cancel without FROM_URI stops whatever is running. Otherwise the URI must be
                // non-empty and equal to the running one.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && valid)) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                    // onHandleIntent sees the flag and reports the cancel once the download stops.
                }
            }
        }
        // The cancel intent is still queued to the base IntentService, and onHandleIntent discards
        // it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each broadcast helper copies the triggering intent's extras and then sets its own keys.
     * Receivers see the caller's extras, while FROM_URI and the result keys carry the new values.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ixlerel.dev364091.app614400.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            cancelledIntent.putExtras(intent.getExtras());
        cancelledIntent.putExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlerel.dev364091.app614400.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            errorIntent.putExtras(intent.getExtras());
        errorIntent.putExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.ixlerel.dev364091.app614400.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        final Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.ixlerel.dev364091.app614400.FileDownloader.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            downloadedIntent.putExtras(intent.getExtras());
        downloadedIntent.putExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.ixlerel.dev364091.app614400.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent intent) {
        File file = null;
        if (fromUri == null || toPath == null) return null;
        file = new File(toPath);
        // A directory target gets a file name guessed from the URI by URLUtil. A null guess throws
        // IllegalArgumentException, which this method does not catch.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, filename);
        }
        // With overwrite off, an existing file is returned untouched, and onHandleIntent reports
        // it as downloaded without any network access.
        if (!overwrite && file.exists()) return file;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "ExampleApp-FileDownloader");
        try {
            // keep the Wi-Fi radio awake while downloading
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in finally frees it
                // however many acquires happened.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // If acquiring fails, the download still goes ahead without the lock.
                    ex.printStackTrace();
                }
            }
            // DOWNLOADING carries the resolved absolute path, which differs from TO_PATH when a
            // directory was given.
            final String toPathResolved = file.getAbsolutePath();
            broadcastDownloading(fromUri, toPathResolved, intent);
            // The listener gets its own copy of the start intent. It is stored before the transfer
            // begins so that cancels arriving mid-transfer can reach it.
            listener = new DownloadProgressListener(fromUri, new Intent(intent));
            Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);
        } catch (IOException ex) {
            // An I/O failure is broadcast with the exception message, and null is returned so that
            // no DOWNLOADED broadcast follows.
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), intent);
            return null;
        } finally {
            // Runs on every exit path, including I/O failures.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        // Returned even when the listener stopped the transfer. onHandleIntent decides between
        // cancelled and downloaded by the cancel flag.
        return file;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        final Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.ixlerel.dev364091.app614400.FileDownloader.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            downloadingIntent.putExtras(intent.getExtras());
        downloadingIntent.putExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("com.ixlerel.dev364091.app614400.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadingIntent);
    }

    /**
     * Turns Downloader callbacks into PROGRESS broadcasts, and signals a stop through the value
     * returned by onProgress.
     */
    final class DownloadProgressListener implements Downloader.DownloadCallback {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;
        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressInterval() {
            // Larger of 5% of the total and 2097152. A total of 100,000,000 gives 5,000,000, while
            // a total of 10,000,000, or a total not yet reported (0), gives 2097152.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // reports progress unless cancelled; returning true stops the download. The service's
            // flag counts too, since a cancel may arrive before this listener is assigned.
            if (FileDownloader.this.cancelled)
                cancelled = true;
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            return cancelled;
        }

        @Override
        public final void onTotalBytes(long total) {
            // Stays 0 until Downloader reports a total, so earlier progress broadcasts carry
            // TOTAL_BYTES 0.
            totalBytes = total;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        final Intent progressIntent = new Intent();
        progressIntent.setAction("com.ixlerel.dev364091.app614400.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            progressIntent.putExtras(intent.getExtras());
        progressIntent.putExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI", fromUri);
        progressIntent.putExtra("com.ixlerel.dev364091.app614400.extra.PROGRESS_BYTES", progressBytes);
        progressIntent.putExtra("com.ixlerel.dev364091.app614400.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(progressIntent);
    }
}
