package com.ixlerel.dev364091.app614400;

/**
 * The soundboards' playback service: an AudioService with its own actions, where a sound that
 * ends is followed by another only while the board repeats.
 */
public class SoundboardService extends AudioService {

    @Override
    protected String getActionPrefix() {
        // Its own prefix keeps the soundboard's intents apart from those of other AudioService
        // subclasses.
        return "com.ixlerel.dev364091.app614400.soundboard.action.";
    }

    @Override
    protected boolean playsOn() {
        // True for every repeat mode except OFF.
        return getRepeatMode() != Playlist.RepeatMode.OFF;
    }
}
