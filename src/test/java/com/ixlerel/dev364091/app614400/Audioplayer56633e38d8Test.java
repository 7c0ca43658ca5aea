/*
 * Robolectric tests for the second soundboard, opened through its home tile. The
 * robolectric.bindRealServices property is set, so the screen's binds reach real service
 * instances. setUp reads the screen's audioService field by reflection, and deliver and the
 * assertions act on that instance. Before the screen opens, the shared cache map marks
 * beep_mid.wav as PLAYING, and one test checks that syncing resets it. Playback tests tap a row or
 * pick a menu item, then call deliver so the queued SoundboardService intents run.
 */
package com.ixlerel.dev364091.app614400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ixlerel.dev364091.app614400.AudioCacheServiceTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/**
 * The second soundboard, opened from its home tile, with the SoundboardService it binds; the
 * service runs the intents the screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer56633e38d8Test {

    /**
     * Kept so a test can drive lifecycle steps such as pause after setup.
     */
    private ActivityController<Audioplayer_1583124317_56633e38d8> controller;
    private Audioplayer_1583124317_56633e38d8 screen;
    private RecyclerView recycler;
    /**
     * Read from the screen by reflection, so it is whatever service instance the screen holds, not
     * one built by the test.
     */
    private AudioService service;

    @Before
    public void openFromTheHomeScreen() {
        // Set before the screen binds anything; tearDown clears it so that later test classes do
        // not bind real services.
        System.setProperty("robolectric.bindRealServices", "true");
        // Every sound lasts one second and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The shared cache still marks a sound as playing, as after a run that ended while it played.
        AudioCacheMap cache = new AudioCacheMap();
        cache.setStatus("beep_mid.wav", CacheItem.CacheState.PLAYING);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        RecyclerView tiles = (RecyclerView) home.findViewById(R.id.recycler);
        int tile = Arrays.asList(HomeActivity.SCREENS).indexOf(Audioplayer_1583124317_56633e38d8.class);
        // Scrolling first brings the target tile into range before layout, so its view holder
        // exists.
        tiles.scrollToPosition(tile);
        tiles.measure(0, 0);
        tiles.layout(0, 0, 1080, 100000);
        tiles.findViewHolderForAdapterPosition(tile).itemView.performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audioplayer_1583124317_56633e38d8.class, started).setup();
        screen = controller.get();
        // Runs work the screen posted while starting, before its service field and rows are read.
        idle();
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Looked up by field name at run time; renaming the field makes this lookup fail.
        service = ReflectionHelpers.getField(screen, "audioService");
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the intents that the screen started on its bound service. */
    private void deliver() {
        Intent intent;
        // Reads the queue recorded on the screen itself rather than on the application; intents
        // for other services are discarded.
        while ((intent = shadowOf(screen).getNextStartedService()) != null) {
            if (SoundboardService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        idle();
    }

    private void tap(int row) {
        // getChildAt takes a child index, which equals the adapter position only while the list
        // starts at its first row.
        recycler.getChildAt(row).performClick();
        deliver();
    }

    /** Once both services are bound, the cache sync pass drops the stale playing mark. */
    @Test
    public void listsItsTracksAndSyncsTheCache() throws InterruptedException {
        // The board lists three sounds, and the second row shows the title of beep_mid.wav.
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Middle beep", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        // The sync runs asynchronously once both services are bound, so the test polls until the
        // stale PLAYING entry reads STOPPED.
        waitFor(() -> cache.getItem("beep_mid.wav").state == CacheItem.CacheState.STOPPED);
    }

    @Test
    public void tappingARowPlaysItsSound() {
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals("beep_mid.wav", service.getCurrentItem().uri);
        // The playing row shows its state view.
        assertEquals(View.VISIBLE, recycler.getChildAt(1).findViewById(R.id.row_state).getVisibility());
    }

    /** Repeat all makes the board play on after the last sound; share tells it; stop ends it. */
    @Test
    public void shareRepeatAndStopFromTheOptionsMenu() {
        // Repeat all is set before row 2, the last of three rows, is tapped.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        tap(2);
        // Advancing 1100 ms passes the one-second length set in setUp, so row 2 completes; with
        // repeat all the board goes on to beep_low.wav instead of stopping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isPlaying());
        assertEquals("beep_low.wav", service.getCurrentItem().uri);
        shadowOf(screen).clickMenuItem(R.id.share);
        // The share text is the listening_to string formatted with the current sound's title.
        assertEquals(screen.getString(R.string.listening_to, "Low beep"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(service.isStopped());
    }

    @Test
    public void trackInfoFromTheLongPressShowsTheTrack() throws InterruptedException {
        View row = recycler.getChildAt(2);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        MenuItem trackInfo = null;
        // Picks track info by group id 6, not by position; if several items match, the last one
        // wins, and if none match it stays null.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) trackInfo = menu.getItem(i);
        }
        screen.onContextItemSelected(trackInfo);
        // The dialog's content is filled in later, so the test waits until the title view exists.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("High beep", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // The dialog shows the row's description besides its title.
        assertEquals("A short beep at 880 Hz.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void leavingTheScreenStopsItsSound() {
        tap(0);
        assertTrue(service.isPlaying());
        // Pausing alone, with no userLeaving step, must stop the sound once the resulting intents
        // are delivered.
        controller.pause();
        deliver();
        assertTrue(service.isStopped());
    }
}
