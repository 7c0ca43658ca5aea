package com.ixlerel.dev364091.app614400;

import android.content.Context;

/**
 * Settings shared by the photo viewers; one instance for the app.
 */
public class AppSettings {

    private static AppSettings instance;

    /**
     * Synchronized, so concurrent first calls make one instance. The context is not used.
     */
    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }
}
