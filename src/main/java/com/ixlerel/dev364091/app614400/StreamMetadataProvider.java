package com.ixlerel.dev364091.app614400;

/**
 * Receives the result of a MetadataTask, on the task's worker thread.
 */
public interface StreamMetadataProvider {

    /**
     * Runs on the task's worker thread, so views must be touched from the main thread.
     */
    void onStreamMetadata(StreamMetadata metadata);

    /**
     * @param url    the stream url the task was given
     * @param reason one of the MetadataTask.REASON_* codes
     */
    void onMetadataError(String url, int reason);
}
