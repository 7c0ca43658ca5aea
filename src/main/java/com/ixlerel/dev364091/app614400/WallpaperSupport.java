package com.ixlerel.dev364091.app614400;

import android.app.Activity;
import android.content.Intent;

/**
 * Ways of setting a wallpaper besides the "set as" chooser and WallpaperManager.
 */
public class WallpaperSupport {

    /** True when "set as" must go through the chooser even on releases before API 9. */
    public static boolean useSetAsChooser() {
        // Fixed at false here, on every device.
        return false;
    }

    /** True when the device has its own wallpaper setter, tried before WallpaperManager. */
    public static boolean hasFallback() {
        // Fixed at false here, on every device.
        return false;
    }

    /** Opens the device's own wallpaper setter. */
    public static void openFallback(Activity activity) {
        // startActivity throws ActivityNotFoundException when nothing handles
        // ACTION_SET_WALLPAPER.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
