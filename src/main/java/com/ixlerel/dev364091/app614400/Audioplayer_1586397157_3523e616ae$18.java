package com.ixlerel.dev364091.app614400;

final class Audioplayer_1586397157_3523e616ae$18 implements Runnable {
    final Audioplayer_1586397157_3523e616ae this$0;
    final AudioItem val$item;

    Audioplayer_1586397157_3523e616ae$18(Audioplayer_1586397157_3523e616ae activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // When no track info is available, the same dialog is shown with only the item's own title
        // and description.
        this.this$0.removeDialog(3);
        Audioplayer_1586397157_3523e616ae.access$5300(this.this$0);
        Audioplayer_1586397157_3523e616ae.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audioplayer_1586397157_3523e616ae.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
