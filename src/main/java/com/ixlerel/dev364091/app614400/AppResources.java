package com.ixlerel.dev364091.app614400;

import android.content.Context;

/**
 * Values the audio screens read from the app's theme and resources.
 */
public class AppResources {

    /** The theme's accent colour. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /**
     * What is shared when no track can be described: the app's name. The colour that the screens
     * pass in (-1 when they have none) does not change it.
     */
    public static String getShareTitle(Context context, int accentColor) {
        // accentColor is ignored. The result is always the app's name.
        return context.getString(R.string.app_name);
    }
}
