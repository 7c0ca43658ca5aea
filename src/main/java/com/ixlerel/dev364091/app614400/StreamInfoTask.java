package com.ixlerel.dev364091.app614400;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track, given by its url, and hands them to the provider from the
 * worker thread. A cancelled task reports nothing.
 */
public class StreamInfoTask extends AsyncTask<String, Void, Void> implements PendingTask {

    private final StreamInfoProvider provider;

    public StreamInfoTask(StreamInfoProvider provider) {
        this.provider = provider;
    }

    @Override
    protected Void doInBackground(String... urls) {
        // It is released in report on every path, including failure and cancellation.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        StreamInfo info = null;
        try {
            // The variant with headers is the one that takes a network url.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            info = new StreamInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        report(this, provider, retriever, info);
        return null;
    }

    /**
     * Releases the retriever, then hands the tags to the provider, or the error when info is null.
     */
    static void report(AsyncTask<?, ?, ?> task, StreamInfoProvider provider,
                       MediaMetadataRetriever retriever, StreamInfo info) {
        try {
            // Released before the provider runs, so the retriever is not held during the callback.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Checked after the release, so a cancelled task still frees the retriever.
        if (task.isCancelled()) {
            return;
        }
        if (info != null) {
            provider.onStreamInfo(info);
        } else {
            provider.onStreamInfoError();
        }
    }
}
