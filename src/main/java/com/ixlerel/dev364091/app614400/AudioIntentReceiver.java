/*
 * Declares a broadcast receiver whose onReceive is empty, so any intent delivered to it is
 * ignored.
 */
package com.ixlerel.dev364091.app614400;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
