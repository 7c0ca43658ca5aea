package com.ixlerel.dev364091.app614400;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ad state and hooks shared by all screens. The interstitial shows between screens: the stop of
 * one screen loads it, and the next stop shows it while the app moves on.
 */
public class AdManager {

    /**
     * Created at the first stop that is no rotation, from the ad unit id in the resources, and
     * kept for every later screen.
     */
    static InterstitialHelperBase interstitial;

    /**
     * Loads the content banner into its container. No banner network is in the app, so the
     * container stays hidden.
     */
    public static void loadBanner(Activity activity, LinearLayout container) {
        // A null container is skipped. The banner is never made visible.
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Called when a screen stops. A loaded interstitial is shown over the activity; otherwise one
     * is loaded, to be shown at the next stop.
     */
    public static void onActivityStop(Activity activity) {
        // A screen that stops to be re-created (a rotation) is not left.
        if (activity.isChangingConfigurations()) {
            return;
        }
        if (interstitial == null) {
            interstitial = new AdMobInterstitial(activity.getString(R.string.admob_interstitial_unit_id));
        }
        // Show and load alternate, so one stop shows what an earlier stop loaded.
        if (interstitial.isLoaded()) {
            interstitial.show(activity);
        } else {
            interstitial.loadAd(activity);
        }
    }

    /**
     * Called when a screen restarts. Nothing is to resume: the banner stays hidden, and the
     * interstitial loads and shows at stops.
     */
    public static void resume() {
    }

    /**
     * Whether the user agreed to personalised ads. The app asks no consent, so it has none, and
     * the ads requested are non-personalised.
     */
    public static boolean hasConsent() {
        return false;
    }
}
