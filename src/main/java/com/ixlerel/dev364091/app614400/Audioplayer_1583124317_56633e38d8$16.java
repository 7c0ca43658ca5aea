package com.ixlerel.dev364091.app614400;

    /**
     * Fills the track info fields for the captured item and shows dialog 2 after dialog 3 is
     * removed. Missing track info gives empty artist, album and year fields.
     */
    final class Audioplayer_1583124317_56633e38d8$16 implements TrackInfoCallback {
        final Audioplayer_1583124317_56633e38d8 this$0;
        final AudioItem val$a;

        Audioplayer_1583124317_56633e38d8$16(Audioplayer_1583124317_56633e38d8 audioplayer_1583124317_56633e38d, AudioItem audioitem) {
            this$0 = audioplayer_1583124317_56633e38d;
            val$a = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            this$0.removeDialog(3);
            Audioplayer_1583124317_56633e38d8.access$4600(this$0);
            this$0.trackInfoTitle = val$a.title;
            if (trackinfo != null) {
                this$0.trackInfoArtist = trackinfo.artist;
                this$0.trackInfoAlbum = trackinfo.album;
                this$0.trackInfoYear = trackinfo.year;
            } else {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            // The shoutcast field is always cleared here, whether or not track info arrived.
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$a.description;
            Audioplayer_1583124317_56633e38d8.access$4400(this$0);
            this$0.showingTrackInfo = true;
            Audioplayer_1583124317_56633e38d8.access$4800(this$0);
            this$0.showDialog(2);
        }
    }
