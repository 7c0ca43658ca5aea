package com.ixlerel.dev364091.app614400;

import java.util.HashMap;
import java.util.Map;

/**
 * Which ad networks are on, by network name (InterstitialHelperBase.getName()). A network that
 * is not in the map counts as enabled; the app turns none off.
 */
public final class AdNetworkConfig {

    /**
     * Created eagerly, so every caller of getInstance() gets the same map.
     */
    private static final AdNetworkConfig INSTANCE = new AdNetworkConfig();

    public final Map<String, Boolean> enabledNetworks = new HashMap<>();

    public static AdNetworkConfig getInstance() {
        return INSTANCE;
    }
}
