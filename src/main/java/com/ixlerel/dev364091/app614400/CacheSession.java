/*
 * Declares the cache operations a screen uses per track: setting an entry's state, size, progress
 * and pinned flag; reading the entry, its file path and display name; and starting, cancelling or
 * deleting downloads.
 */
package com.ixlerel.dev364091.app614400;

import android.app.PendingIntent;

/**
 * The calls a bound screen makes on the audio cache. Keys are track uris.
 */
public interface CacheSession {
    void setCurrentFile(String filename);

    void setItemStatusWithSize(String key, int bytes, CacheItem.CacheState cacheState);

    void setItemStatus(String key, CacheItem.CacheState cacheState);

    /**
     * Progress is given in percent, unlike the byte count that setItemStatusWithSize takes.
     */
    void setItemProgress(String key, int percents);

    void setItemPinned(String key, boolean pinned);

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isDownloaded(String key);

    String getFilePath(String key);

    String getDisplayName(String key);

    boolean startDownload(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    void mergeAndDelete(String filename);
}
