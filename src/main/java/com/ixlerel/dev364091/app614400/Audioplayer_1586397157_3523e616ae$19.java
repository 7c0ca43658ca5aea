package com.ixlerel.dev364091.app614400;

import android.widget.Toast;

final class Audioplayer_1586397157_3523e616ae$19 implements Runnable {
    final Audioplayer_1586397157_3523e616ae this$0;

    Audioplayer_1586397157_3523e616ae$19(Audioplayer_1586397157_3523e616ae activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. The info dialog is not opened on this path.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
