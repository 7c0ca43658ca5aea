/*
 * Robolectric tests for the photo gallery screens: opening each one from its home tile, paging,
 * toggling captions (also across a rotation), opening at a page given by an extra, and the Up
 * button. The helpers reach a page's views through the PhotoViewPager's adapter. assertPage
 * compares a page's texts with string arrays whose names come from the gallery's class name, then
 * waits for Glide to put the photo in place. Glide's singleton is torn down after every test, so
 * no load carries over into the next one.
 */
package com.ixlerel.dev364091.app614400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest {

    /**
     * The single gallery screen used by every test that does not go through the home screen.
     */
    private static final Class<Photogallery_1583126255_e0d8e94c07_Content> GALLERY = Photogallery_1583126255_e0d8e94c07_Content.class;

    @After
    public void resetGlide() throws Exception {
        // Glide is a singleton: a load that one test leaves running must not hold up the next test's.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    @Test
    public void eachTileOpensItsGalleryOnTheFirstPhoto() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        RecyclerView recycler = (RecyclerView) home.findViewById(R.id.recycler);
        // RecyclerView creates view holders only for positions it has laid out. The very tall
        // layout height lets every tile bind, so findViewHolderForAdapterPosition does not return
        // null for the lower tiles.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 100000);
        // SCREENS is indexed like the adapter, so i is both the tile's position and the screen's
        // class. Only classes whose simple name starts with "Photogallery_" are opened.
        for (int i = 0; i < HomeActivity.SCREENS.length; i++) {
            if (!HomeActivity.SCREENS[i].getSimpleName().startsWith("Photogallery_")) {
                continue;
            }
            recycler.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            // Building the gallery from the intent the tile click started delivers the same extras
            // the home screen put on it.
            AndromoActivity gallery = (AndromoActivity) Robolectric.buildActivity(HomeActivity.SCREENS[i].asSubclass(AndromoActivity.class), started).setup().get();
            // The title comes from SCREEN_TITLES at the same index as the tile.
            assertEquals(home.getString(HomeActivity.SCREEN_TITLES[i]), gallery.getTitle().toString());
            assertPage(gallery, 0);
        }
    }

    @Test
    public void aPageChangeShowsTheNextPhoto() throws Exception {
        AndromoActivity gallery = Robolectric.setupActivity(GALLERY);
        pager(gallery).setCurrentItem(1);
        // Idling the looper for a second of its clock lets delayed work from the page change run
        // before the page is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertPage(gallery, 1);
    }

    @Test
    public void theCaptionsItemHidesAndShowsTheCaptions() {
        AndromoActivity gallery = Robolectric.setupActivity(GALLERY);
        // One tap must hide the captions on every page, page 1 as well as the current page 0. A
        // second tap shows them on both again.
        shadowOf(gallery).clickMenuItem(R.id.captions);
        assertEquals(View.GONE, captionPanel(gallery, 0).getVisibility());
        assertEquals(View.GONE, captionPanel(gallery, 1).getVisibility());
        shadowOf(gallery).clickMenuItem(R.id.captions);
        assertEquals(View.VISIBLE, captionPanel(gallery, 0).getVisibility());
        assertEquals(View.VISIBLE, captionPanel(gallery, 1).getVisibility());
    }

    @Test
    public void hiddenCaptionsStayHiddenAfterARotation() {
        ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(GALLERY).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.captions);
        // recreate destroys the activity and builds a new one from its saved state. The hidden
        // setting must survive through that state.
        controller.recreate();
        assertEquals(View.GONE, captionPanel(controller.get(), 0).getVisibility());
        // The restored state is "hidden", so the next tap shows them.
        shadowOf(controller.get()).clickMenuItem(R.id.captions);
        assertEquals(View.VISIBLE, captionPanel(controller.get(), 0).getVisibility());
    }

    @Test
    public void theIndexExtraOpensThatPage() throws Exception {
        // The "index_position" extra picks the page the pager starts on, here page 2.
        Intent intent = new Intent().putExtra("index_position", 2);
        AndromoActivity gallery = Robolectric.buildActivity(GALLERY, intent).setup().get();
        assertEquals(2, pager(gallery).getCurrentItem());
        assertPage(gallery, 2);
    }

    @Test
    public void upGoesBackHome() {
        AndromoActivity gallery = Robolectric.setupActivity(GALLERY);
        // A menu item with android.R.id.home is the click the action bar sends for the Up button.
        gallery.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent started = shadowOf(gallery).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        // The screen both starts the home screen and finishes itself, so Up does not leave the
        // gallery on the back stack.
        assertTrue(gallery.isFinishing());
    }

    private static PhotoViewPager pager(AndromoActivity gallery) {
        return (PhotoViewPager) gallery.findViewById(R.id.pager);
    }

    private static View page(AndromoActivity gallery, int position) {
        PhotoViewPager pager = pager(gallery);
        // The page's view comes from the Fragment the adapter gives back for that position.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private static View captionPanel(AndromoActivity gallery, int position) {
        return page(gallery, position).findViewById(R.id.caption_panel);
    }

    /** The page shows its title and caption from the gallery's arrays, and its photo loads. */
    private static void assertPage(AndromoActivity gallery, int position) throws InterruptedException {
        // For example, "Photogallery_1583126255_e0d8e94c07_Content" becomes
        // "Photogallery_1583126255_e0d8e94c07", whose arrays are named with "_photo_titles" and
        // "_photo_captions" added. getIdentifier gives 0 when no such array exists, and
        // getStringArray then throws.
        String name = gallery.getClass().getSimpleName().replace("_Content", "");
        String pkg = gallery.getPackageName();
        String[] titles = gallery.getResources().getStringArray(gallery.getResources().getIdentifier(name + "_photo_titles", "array", pkg));
        String[] captions = gallery.getResources().getStringArray(gallery.getResources().getIdentifier(name + "_photo_captions", "array", pkg));
        assertEquals(position, pager(gallery).getCurrentItem());
        View page = page(gallery, position);
        assertEquals(titles[position], ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
        assertEquals(captions[position], ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
        // Captions start out visible. A hidden panel would mean the toggle state leaked in from
        // elsewhere.
        assertEquals(View.VISIBLE, page.findViewById(R.id.caption_panel).getVisibility());
        ImageView photo = (ImageView) page.findViewById(R.id.photo);
        // Glide decodes on its own threads and posts the photo to the main looper.
        for (int i = 0; i < 200 && photo.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(photo.getDrawable());
    }
}
