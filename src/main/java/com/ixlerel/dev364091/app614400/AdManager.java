package com.ixlerel.dev364091.app614400;

import android.app.Activity;

/**
 * Ad state and hooks shared by all screens.
 */
public class AdManager {

    /** Called when a screen stops. */
    public static void onActivityStop(Activity activity) {
    }
}
