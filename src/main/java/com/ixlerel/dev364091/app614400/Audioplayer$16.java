package com.ixlerel.dev364091.app614400;

/**
 * Fills the track info fields when the lookup returns, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer$16 implements TrackInfoCallback {
    final Audioplayer this$0;
    final AudioItem val$item;

    Audioplayer$16(Audioplayer audioplayer, AudioItem item) {
        this$0 = audioplayer;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo results) {
        this$0.removeDialog(3);
        this$0.resetPlayerTextView();
        this$0.trackInfoTitle = val$item.title;
        // A null result clears artist, album and year to empty strings so the dialog shows no
        // stale values.
        if (results != null) {
            this$0.trackInfoArtist = results.artist;
            this$0.trackInfoAlbum = results.album;
            this$0.trackInfoYear = results.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateItemsActions();
        this$0.showingTrackInfo = true;
        // The fields are set before updating and showing the dialog so it displays this item's
        // data.
        this$0.updateTrackInfoDialog();
        this$0.showDialog(2);
    }
}
