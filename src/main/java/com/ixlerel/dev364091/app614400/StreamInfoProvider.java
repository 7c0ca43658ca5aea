package com.ixlerel.dev364091.app614400;

/**
 * Receives the result of an AssetInfoTask or StreamInfoTask, on the task's worker thread.
 */
public interface StreamInfoProvider {

    /**
     * Runs on the worker thread, so any view updates must be posted to the UI thread.
     */
    void onStreamInfo(StreamInfo info);

    void onStreamInfoError();
}
