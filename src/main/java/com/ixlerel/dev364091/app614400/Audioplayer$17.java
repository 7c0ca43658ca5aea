package com.ixlerel.dev364091.app614400;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audioplayer$17 implements Runnable {
    final Audioplayer this$0;
    final AudioItem val$item;

    Audioplayer$17(Audioplayer audioplayer, AudioItem item) {
        this$0 = audioplayer;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetPlayerTextView();
        // Here the dialog is updated before the fields are assigned, unlike in Audioplayer$16.
        this$0.updateTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateItemsActions();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
