package com.ixlerel.dev364091.app614400;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets and hands them to the provider from the
 * worker thread. The task closes the descriptor it is given. A cancelled task reports nothing.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, Void> implements PendingTask {

    private final StreamInfoProvider provider;

    public AssetInfoTask(StreamInfoProvider provider) {
        this.provider = provider;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        StreamInfo info = null;
        // try-with-resources closes the descriptor whether reading succeeds or fails.
        try (AssetFileDescriptor descriptor = descriptors[0]) {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            info = new StreamInfo(retriever);
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
        }
        // Reached on success and failure alike. info stays null when the tags could not be read.
        StreamInfoTask.report(this, provider, retriever, info);
        return null;
    }
}
