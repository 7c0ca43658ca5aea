/*
 * Robolectric tests of the home screen. One test checks that each tile shows the title at the same
 * index in SCREEN_TITLES and starts the class at that index in SCREENS. Another checks the grid's
 * column count on a 1080 dp wide configuration. The last opens the preferences screen from the
 * options menu, checks and changes the default play mode, and leaves through the home button.
 */
package com.ixlerel.dev364091.app614400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void tilesShowTheScreensAndOpenThem() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        RecyclerView recycler = (RecyclerView) home.findViewById(R.id.recycler);
        // One tile per entry in SCREENS.
        assertEquals(HomeActivity.SCREENS.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < HomeActivity.SCREENS.length; i++) {
            // Each tile is scrolled to and laid out again, so a holder exists for it even far down
            // the list.
            recycler.scrollToPosition(i);
            recycler.measure(0, 0);
            recycler.layout(0, 0, 1080, 100000);
            // Each tile's item view is itself the TextView that holds the title.
            TextView tile = (TextView) recycler.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(home.getString(HomeActivity.SCREEN_TITLES[i]), tile.getText().toString());
            tile.performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent its own click started.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(HomeActivity.SCREENS[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    public void aWideScreenShowsAsManyColumnsAsComeClosestToThePreferredWidth() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        RecyclerView recycler = (RecyclerView) home.findViewById(R.id.recycler);
        // 1080 wide: four columns of 270 come closer to 300 than three of 360 or five of 216
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
    }

    @Test
    public void preferencesOpenFromTheMenuAndKeepTheChosenMode() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        shadowOf(home).clickMenuItem(R.id.preferences);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());

        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
        ListView list = (ListView) ((ViewGroup) preferences.findViewById(R.id.podcast_pref_content)).getChildAt(0);
        // Before any choice the default play mode is STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(preferences));
        // The row position used is the enum ordinal, so the list rows must follow the declaration
        // order of PlayMode.
        list.performItemClick(null, PlayMode.DOWNLOAD.ordinal(), 0);
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));

        // The up button, sent as android.R.id.home, finishes the preferences screen.
        preferences.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(preferences.isFinishing());
    }
}
