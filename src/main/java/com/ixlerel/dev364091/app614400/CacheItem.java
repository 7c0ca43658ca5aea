package com.ixlerel.dev364091.app614400;

/**
 * What the audio cache knows about one track: its state, whether its downloaded file is kept,
 * the path of that file, the playback progress and the size.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    CacheState state = CacheState.NONE;
    boolean pinned;
    /**
     * Empty, not null, until a file is known.
     */
    String fileName = "";
    int progress;
    int size;

    /**
     * A fresh item in state NONE.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
