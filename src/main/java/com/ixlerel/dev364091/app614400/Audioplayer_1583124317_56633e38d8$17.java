package com.ixlerel.dev364091.app614400;

    /**
     * Fallback when no track info can be fetched: shows dialog 2 with only the item's title and
     * description, and all other fields left empty.
     */
    final class Audioplayer_1583124317_56633e38d8$17 implements Runnable {
        final Audioplayer_1583124317_56633e38d8 this$0;
        final AudioItem val$a;

        Audioplayer_1583124317_56633e38d8$17(Audioplayer_1583124317_56633e38d8 audioplayer_1583124317_56633e38d, AudioItem audioitem) {
            this$0 = audioplayer_1583124317_56633e38d;
            val$a = audioitem;
        }

        @Override
        public final void run() {
            this$0.removeDialog(3);
            Audioplayer_1583124317_56633e38d8.access$4600(this$0);
            Audioplayer_1583124317_56633e38d8.access$4800(this$0);
            this$0.trackInfoTitle = val$a.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$a.description;
            Audioplayer_1583124317_56633e38d8.access$4400(this$0);
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }
    }
