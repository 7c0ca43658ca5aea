package com.ixlerel.dev364091.app614400;

final class Audioplayer_1586397157_3523e616ae$17 implements TrackInfoCallback {
    final Audioplayer_1586397157_3523e616ae this$0;
    final AudioItem val$item;

    Audioplayer_1586397157_3523e616ae$17(Audioplayer_1586397157_3523e616ae activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 is shown with the results.
        this.this$0.removeDialog(3);
        Audioplayer_1586397157_3523e616ae.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with the artist, album and year fields left empty.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // This path never fills the shoutcast field, so stale text from an earlier stream is
        // cleared.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audioplayer_1586397157_3523e616ae.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1586397157_3523e616ae.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
