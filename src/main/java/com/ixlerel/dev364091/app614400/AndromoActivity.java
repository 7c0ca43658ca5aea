package com.ixlerel.dev364091.app614400;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: picks the layout through setContentView(), sets up the toolbar, the Up
 * arrow to the parent screen and the common options menu items.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The overlay has to be in the theme before the layout is inflated.
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        // The subclass inflates here. Its layout needs an R.id.toolbar view for the toolbar to
        // become the action bar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The Up arrow shows only when the subclass reports its parent as reachable. By
            // default it is hidden.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the screens that Up goes to; the first one that can be started wins. */
    public String[] getParentClassNamesArray() {
        // With no parents, getParentIntent returns null and Up only finishes the screen.
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** The theme overlay of a detail screen; this app's screens have no header image. */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /** Called when ads can be loaded after onCreate. */
    public void onDelayedAdLoad() {
    }

    /** Colours of the toolbar image's palette, -1 when there is none. */
    protected void onToolbarSwatchReady(int color, int accentColor) {
    }

    /** Adds the common items (Preferences) when addCommonItems is true. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        if (addCommonItems) {
            menu.add(Menu.NONE, R.id.preferences, Menu.NONE, R.string.options_menu_preferences);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent parent = NavigationHelper.getParentIntent(this);
                if (parent != null) {
                    // CLEAR_TOP reuses a parent already in the back stack and drops the screens
                    // above it, instead of stacking a new copy.
                    parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(parent);
                }
                // The screen finishes even when no parent resolves, so the user lands on whatever
                // screen is below it.
                finish();
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every screen's stop drives the interstitial. Rotations are filtered out in AdManager.
        AdManager.onActivityStop(this);
    }

    /**
     * Tells whether a screen's parent can be started. The style names the navigation style of
     * the app; every style goes up to the parent screen.
     */
    public static class NavigationHelper {

        /**
         * The style is not read. Reachability only depends on whether some parent resolves.
         */
        public boolean isReachable(Activity activity, String style) {
            return getParentIntent(activity) != null;
        }

        static Intent getParentIntent(Activity activity) {
            // The cast requires an AndromoActivity. Any other activity throws ClassCastException.
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, className);
                // A class that does not resolve is skipped. The array's order is therefore the
                // fallback order.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    return intent;
                }
            }
            return null;
        }
    }
}
