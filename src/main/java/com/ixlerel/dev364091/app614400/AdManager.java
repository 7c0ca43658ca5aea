package com.ixlerel.dev364091.app614400;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ad state and hooks shared by all screens.
 */
public class AdManager {

    /**
     * Loads the content banner into its container. No banner network is in the app, so the
     * container stays hidden.
     */
    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Called when a screen stops. */
    public static void onActivityStop(Activity activity) {
    }
}
