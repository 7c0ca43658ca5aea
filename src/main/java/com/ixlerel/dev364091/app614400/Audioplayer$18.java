package com.ixlerel.dev364091.app614400;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audioplayer$18 implements Runnable {
    final Audioplayer this$0;

    Audioplayer$18(Audioplayer audioplayer) {
        this$0 = audioplayer;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
