package com.ixlerel.dev364091.app614400;

/**
 * How a podcast track is played by default: streamed, or downloaded to the cache first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
