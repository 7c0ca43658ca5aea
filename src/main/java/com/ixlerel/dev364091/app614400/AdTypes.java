package com.ixlerel.dev364091.app614400;

/**
 * The kinds of ads, as InterstitialHelperBase.getAdType() reports them.
 */
public final class AdTypes {

    /**
     * The only kind defined. It is compared with getAdType() results.
     */
    public static final int INTERSTITIAL = 1;
}
