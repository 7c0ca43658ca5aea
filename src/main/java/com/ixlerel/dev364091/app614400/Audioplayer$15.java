package com.ixlerel.dev364091.app614400;

/**
 * Listener that opens the track info dialog for the item once loading finishes.
 */
final class Audioplayer$15 implements TrackLoader.PlayerListener {
    final Audioplayer this$0;
    final AudioItem val$item;

    Audioplayer$15(Audioplayer audioplayer, AudioItem item) {
        this$0 = audioplayer;
        val$item = item;
    }

    @Override
    public final void onLoaded(LoadResult results) {
        this$0.showTrackInfoDialog(val$item, results);
    }

    @Override
    public final void onStateChanged(String url, int focus) {
        // Only the focus values -3 and -1 record the URL in lastBadHtml.
        if (focus == -3 || focus == -1) {
            this$0.lastBadHtml = url;
        }
    }
}
