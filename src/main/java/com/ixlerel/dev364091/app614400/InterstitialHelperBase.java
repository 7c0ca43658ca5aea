package com.ixlerel.dev364091.app614400;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of an ad network's interstitial. While an ad is shown, the audio that AudioService plays is
 * paused; the service reports the paused item in its PAUSED broadcast, and the subclass resumes
 * that item when the ad closes.
 */
public abstract class InterstitialHelperBase {

    /** The screen the ad is shown over, while it is shown. */
    Context currentContext;
    /**
     * Must be set before registerPausedReceiver or unregisterPausedReceiver is called.
     */
    LocalBroadcastManager localBroadcastManager;
    /** Whether the pause request reached AudioService. */
    boolean audioServiceExists;
    /** Set before the pause request, cleared by the PAUSED broadcast or when the ad closes. */
    boolean waitingForPausedBroadcast;
    /** The item that AudioService paused for the ad, to be resumed after it. */
    AudioItem pausedAudioItem;

    private final BroadcastReceiver pausedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the first PAUSED broadcast after a pause request is kept; later ones leave
            // pausedAudioItem unchanged.
            if (waitingForPausedBroadcast) {
                // null when the broadcast carries no item.
                pausedAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
                waitingForPausedBroadcast = false;
            }
        }
    };

    /** The network's key in AdNetworkConfig.enabledNetworks. */
    public abstract String getName();

    protected abstract boolean loadAd(Activity activity);

    protected abstract boolean isEnabled();

    /** Shows a loaded ad over the activity; false when none is loaded. */
    protected abstract boolean show(Activity activity);

    protected abstract int getAdType();

    protected abstract boolean isLoaded();

    protected abstract void release();

    /**
     * Pair each call with unregisterPausedReceiver on the same manager.
     */
    void registerPausedReceiver() {
        localBroadcastManager.registerReceiver(pausedReceiver,
                new IntentFilter(AudioService.BROADCAST_PAUSED));
    }

    void unregisterPausedReceiver() {
        localBroadcastManager.unregisterReceiver(pausedReceiver);
    }

    /** Called when an ad could not be loaded; the next loadAd tries again. */
    protected void onInterstitialFailedToLoad() {
    }

    /** Called when a shown ad has closed; the next loadAd fetches a new one. */
    protected void onInterstitialClosed() {
    }
}
