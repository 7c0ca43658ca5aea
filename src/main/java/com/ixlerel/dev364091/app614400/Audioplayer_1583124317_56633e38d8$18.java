package com.ixlerel.dev364091.app614400;

import android.widget.Toast;

    /**
     * Closes dialog 3 and shows a long toast in place of the track info dialog.
     */
    final class Audioplayer_1583124317_56633e38d8$18 implements Runnable {
        final Audioplayer_1583124317_56633e38d8 this$0;

        Audioplayer_1583124317_56633e38d8$18(Audioplayer_1583124317_56633e38d8 audioplayer_1583124317_56633e38d) {
            this$0 = audioplayer_1583124317_56633e38d;
        }

        @Override
        public final void run() {
            this$0.removeDialog(3);
            // A duration of 1 is Toast.LENGTH_LONG.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }
    }
