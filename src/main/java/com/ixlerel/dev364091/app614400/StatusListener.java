package com.ixlerel.dev364091.app614400;

/**
 * Told each time an item of an AudioCacheMap gets a new state.
 */
public interface StatusListener {
    /**
     * Called once for each change, with the item's key in the map and its new state.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
