package com.ixlerel.dev364091.app614400;

import android.content.Context;

/**
 * Values of the app's theme and resources.
 */
public class ThemeUtils {

    /** Whether grids pick their column count from the screen width. */
    public static boolean hasAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /** The preferred grid width in pixels, split among the minimum number of columns. */
    public static int getPreferredGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }
}
