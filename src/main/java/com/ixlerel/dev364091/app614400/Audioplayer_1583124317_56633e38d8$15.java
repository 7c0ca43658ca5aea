package com.ixlerel.dev364091.app614400;

    final class Audioplayer_1583124317_56633e38d8$15 implements MetadataTask.PlayerListener {
        final Audioplayer_1583124317_56633e38d8 this$0;
        final AudioItem val$a;

        Audioplayer_1583124317_56633e38d8$15(Audioplayer_1583124317_56633e38d8 audioplayer_1583124317_56633e38d, AudioItem audioitem) {
            this$0 = audioplayer_1583124317_56633e38d;
            val$a = audioitem;
        }

        @Override
        public final void onMetadata(StreamMetadata streammetadata) {
            Audioplayer_1583124317_56633e38d8.access$2700(this$0, val$a, streammetadata);
        }

        @Override
        public final void onStatus(String s, int i) {
            // Only status codes -3 and -1 store the message in lastBad7Html; other codes are
            // ignored.
            if (i == -3 || i == -1) {
                this$0.lastBad7Html = s;
            }
        }
    }
