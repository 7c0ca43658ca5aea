/*
 * Wraps an AdMob interstitial ad behind the InterstitialHelperBase contract, loading it on request
 * and showing it only once loaded. loadAd builds a request that marks a fixed set of test devices
 * and asks for non-personalized ads when AdManager reports no consent, then attaches a listener
 * that reacts to load failure and close. show pauses any playing audio through AudioService and
 * listens for its paused broadcast. When the ad closes, the listener resumes the paused item and
 * notifies the base class. The ad object, the current context and the audio-pause fields are
 * shared between show and that listener, so show must follow a completed load.
 */
package com.ixlerel.dev364091.app614400;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {

    private static final String TEST_DEVICE_ID = "B3EEABB8EE11C2BE770B684D95219ECB";

    InterstitialAd interstitialAd;
    String unitId;

    public AdMobInterstitial(String unitId) {
        this.unitId = unitId;
    }

    @Override
    public String getName() {
        return "admob";
    }

    /**
     * Adds each id to the builder in list order. A null builder or an empty list leaves the
     * builder unchanged and returns it as is.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder adRequestBuilder, List<String> testDeviceIds) {
        if (adRequestBuilder != null && !testDeviceIds.isEmpty()) {
            for (int i = 0; i < testDeviceIds.size(); ++i) {
                adRequestBuilder.addTestDevice(testDeviceIds.get(i));
            }
        }

        return adRequestBuilder;
    }

    @Override
    protected boolean loadAd(Activity activity) {
        // Returns true even when no load starts, so the result does not distinguish a skipped load
        // from a started one. A load that is already in progress is not restarted.
        if (activity == null || !isEnabled()) return true;
        if (interstitialAd != null && interstitialAd.isLoading()) return true;

        final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.addTestDevice(TEST_DEVICE_ID);

        String additionalAdMobTestDeviceIds = "5CDBC41DB0B375115C4751A67CD96A4C";
        List<String> testDeviceIds = Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541",
                "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D",
                "622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92",
                "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E",
                "C59B8D0CED3705D8942A7832FB2A3C28");
        addTestDevices(adRequestBuilder, testDeviceIds);

        // The comma-separated string is split with surrounding whitespace trimmed, so "a , b"
        // becomes ["a", "b"]. A value with no comma becomes a single id.
        testDeviceIds = new ArrayList<>();
        if (!additionalAdMobTestDeviceIds.isEmpty()) {
            testDeviceIds = Arrays.asList(additionalAdMobTestDeviceIds.split("\\s*,\\s*"));
        }

        addTestDevices(adRequestBuilder, testDeviceIds);

        if (!AdManager.hasConsent()) {
            // Without consent, ask AdMob for non-personalized ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        final AdRequest adRequest = adRequestBuilder.build();

        // The ad is built on the application context rather than on the activity passed in.
        interstitialAd = new InterstitialAd(activity.getApplicationContext());
        interstitialAd.setAdUnitId(unitId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(unitId);

                // Clearing the reference on failure lets the next loadAd build a fresh ad, because
                // the isLoading check then sees null.
                interstitialAd = null;
                onInterstitialFailedToLoad();
            }

            @Override
            public void onAdLoaded() {
                "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(unitId);
            }

            @Override
            public void onAdOpened() {
                "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(unitId);
            }

            @Override
            public void onAdClosed() {
                // An interstitial is shown once. After close, isLoaded reports false until loadAd
                // runs again.
                interstitialAd = null;

                Context context = currentContext;
                // If audioServiceExists is false, show already unregistered the receiver, so only
                // the case with an audio service needs cleanup here.
                if (context != null && audioServiceExists) {
                    unregisterPausedReceiver();

                    // Resume the audio that was paused for the ad
                    if (pausedAudioItem != null) {
                        Intent playIfPausedIntent = new Intent("com.ixlerel.dev364091.app614400.audio.action.PLAY_IF_PAUSED",
                                null, context, AudioService.class);
                        playIfPausedIntent.putExtra("com.ixlerel.dev364091.app614400.extra.AUDIO_ITEM", pausedAudioItem);
                        context.startService(playIfPausedIntent);
                        pausedAudioItem = null;
                    } else {
                        // No paused item was reported, so the paused broadcast is no longer
                        // awaited once the ad is gone.
                        waitingForPausedBroadcast = false;
                    }
                }
                currentContext = null;

                onInterstitialClosed();
            }
        });
        interstitialAd.loadAd(adRequest);

        return true;
    }

    @Override
    protected boolean isEnabled() {
        Boolean isEnabled = AdNetworkConfig.getInstance().enabledNetworks.get("admob");
        // A missing "admob" entry counts as enabled; only an explicit false disables this network.
        return (isEnabled == null) ? true : isEnabled;
    }

    @Override
    protected boolean show(Activity activity) {
        if (!isEnabled()) return false;

        // Returns false when the ad is disabled, missing or still loading, and true once show has
        // been called on a loaded ad.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            localBroadcastManager = LocalBroadcastManager.getInstance(activity);

            currentContext = activity;

            registerPausedReceiver();

            // Must do this BEFORE starting the audio service, in case it does the "paused" broadcast
            // straight off, so we avoid a race condition.
            waitingForPausedBroadcast = true;

            // Pause audio if playing
            Intent pauseIfPlayingIntent = new Intent("com.ixlerel.dev364091.app614400.audio.action.PAUSE_IF_PLAYING",
                    null, activity, AudioService.class);
            // startService returns null when no matching service is found, which is how a missing
            // audio service is detected.
            audioServiceExists = (activity.startService(pauseIfPlayingIntent) != null);

            if (!audioServiceExists) {
                // Error: audio service doesn't exist, so if we asked it to pause, we'll never get a paused
                // broadcast. Unregister immediately, otherwise the next paused broadcast we get will resume music.
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                currentContext = null;
                waitingForPausedBroadcast = false;
                unregisterPausedReceiver();
            }

            interstitialAd.show();

            return true;
        }

        return false;
    }

    @Override
    protected int getAdType() {
        return AdTypes.INTERSTITIAL;
    }

    @Override
    protected boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    protected void release() {
        // Only drops the reference; the next loadAd creates a new ad object.
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }
}
