package com.ixlerel.dev364091.app614400;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track. Each is null when the track has none.
 */
public class StreamInfo {

    public String artist;
    public String album;
    public String year;

    /**
     * The tags are read once here, so later changes to the retriever do not reach these fields.
     */
    StreamInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
