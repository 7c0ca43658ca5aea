package com.ixlerel.dev364091.app614400;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Values of the app's theme and resources.
 */
public class ThemeUtils {

    /** Whether grids pick their column count from the screen width. */
    public static boolean hasAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /** The preferred width of a grid column in pixels. */
    public static int getPreferredGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }

    /** The style that a theme attribute names, e.g. R.attr.toolbar_theme; 0 when it names none. */
    public static int getToolbarTheme(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, resourceId is the style the attribute points to. A false return
        // means the theme lacks the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the style laid over its theme. */
    public static Context getThemedContext(Context context, int styleRes) {
        // A new wrapper on every call; the style is applied over the base context's theme.
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The toolbar's colour in the context's theme: its primary colour. */
    public static int getToolbarColor(Context context) {
        return getAttrColor(context, R.attr.colorPrimary);
    }

    /** The accent colour of the context's theme, or the fallback when it has none. */
    public static int getToolbarAccent(Context context, int fallback) {
        TypedValue value = new TypedValue();
        // Unlike getAttrColor, a theme without colorAccent gives the caller's fallback instead of
        // 0.
        return context.getTheme().resolveAttribute(R.attr.colorAccent, value, true)
                ? value.data : fallback;
    }

    /** The colour that a theme attribute holds, 0 when the theme has none. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // 0 is also fully transparent black, so callers cannot tell a missing attribute from a
        // transparent colour.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }
}
