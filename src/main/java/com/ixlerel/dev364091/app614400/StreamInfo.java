package com.ixlerel.dev364091.app614400;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track. Each is null when the track has none; a track carries no description tag.
 */
public class StreamInfo {

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;

    StreamInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
