package com.google.ads.mediation.admob;

/**
 * Stand-in for the Google Mobile Ads SDK's AdMob adapter, which the registry does not serve: the
 * app only names its class, as the key of a request's extras bundle.
 */
public final class AdMobAdapter {
}
