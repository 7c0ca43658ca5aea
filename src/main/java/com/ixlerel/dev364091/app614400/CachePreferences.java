package com.ixlerel.dev364091.app614400;

/**
 * The cache settings. No screen changes them: the cache is on, and queued downloads are started
 * in the background.
 */
public class CachePreferences {

    /**
     * Both settings are fixed: these always return true.
     */
    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isBackgroundDownloadEnabled() {
        return true;
    }
}
