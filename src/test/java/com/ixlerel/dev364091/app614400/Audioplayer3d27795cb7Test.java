/*
 * Robolectric tests that open the first soundboard through its tile on the home screen, then check
 * its track rows, playback, options menu, track info dialog, lifecycle stop and cache pinning.
 * setUp gives every MediaPlayer source a one-second length. It builds SoundboardService and
 * AudioCacheService and routes binds with matching intents to their binders, so the screen talks
 * to these exact instances. Robolectric only queues the service intents the screen starts. After
 * each action, deliver runs the SoundboardService ones on the bound service and idles the main
 * looper, and only then are assertions made. Each test calls open first.
 */
package com.ixlerel.dev364091.app614400;

import static com.ixlerel.dev364091.app614400.AudioCacheServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The first soundboard, opened from its home tile, with its services bound as the app binds them. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer3d27795cb7Test {

    /**
     * Shared with deliver, whose queue of started services is read from this application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The SoundboardService whose binder the screen receives; deliver runs intents on it and the
     * assertions read its state.
     */
    private SoundboardService service;

    @Before
    public void setUp() {
        // Every tone lasts one second and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Null is registered under this name before each test; the last test registers a filled
        // map under the same name before opening the screen.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Only binds whose intent equals this one get the binder, so the action, null data and
        // component must match the intent the app binds with, or the screen would not reach this
        // instance.
        service = bind(new Intent("com.ixlerel.dev364091.app614400.soundboard.action.START", null,
                app, SoundboardService.class), SoundboardService.class);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the service and hands its binder to the binds made with an intent equal to this one. */
    private static <S extends Service> S bind(Intent intent, Class<S> serviceClass) {
        // create() runs onCreate, and onBind is then called directly with the same intent to get
        // the binder the shadow hands out.
        S service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    private ActivityController<? extends AndromoActivity> open() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // A screen's tile position is its index in SCREENS; indexOf gives -1 if the class is not
        // listed, and the holder lookup below then fails.
        int tile = List.of(HomeActivity.SCREENS).indexOf(Audioplayer_1583068743_3d27795cb7.class);
        RecyclerView tiles = (RecyclerView) home.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView has no view holders; the 100000 px
        // height lays out every tile, so any index is found without scrolling.
        tiles.measure(0, 0);
        tiles.layout(0, 0, 1080, 100000);
        tiles.findViewHolderForAdapterPosition(tile).itemView.performClick();
        // The click only records the intent, so the screen is built here from that intent; setup()
        // takes it through create, start and resume.
        Intent started = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(HomeActivity.SCREENS[tile].asSubclass(AndromoActivity.class), started).setup();
    }

    private static View row(AndromoActivity screen, int position) {
        // Rows are found by adapter position and must already be laid out, or the holder is null.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Hands what the screen sent to the soundboard service on to the bound service. */
    private void deliver() {
        // Drains the whole queue in order; intents for any other service are dropped and are not
        // seen again.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
             intent = shadowOf(app).getNextStartedService()) {
            // Assumes each started service intent names an explicit component, since
            // getComponent() is dereferenced.
            if (SoundboardService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        // Runs work posted on the main looper by the service's start handling before the caller
        // asserts.
        idle();
    }

    @Test
    public void itsTileOpensItWithItsTracks() {
        AndromoActivity screen = open().get();
        assertEquals("Soundboard 1", screen.getTitle().toString());
        String[] titles = {"Tone C", "Tone E", "Tone G"};
        for (int i = 0; i < titles.length; i++) {
            // Rows follow the playlist order, so positions 0 to 2 must read these titles.
            assertEquals(titles[i], ((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        AndromoActivity screen = open().get();
        // Row 1 is the second track, so its uri is expected to be tone_e.wav.
        row(screen, 1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("tone_e.wav", service.getCurrentItem().uri);
    }

    @Test
    public void repeatStopAndCurrentTrackFromTheOptionsMenu() {
        AndromoActivity screen = open().get();
        row(screen, 0).performClick();
        deliver();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // The repeat mode is read with no deliver call in between, while stop below is checked
        // only after deliver.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(service.isStopped());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Once playback is stopped there is no current track, so the menu item shows a toast
        // instead of scrolling.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoFromTheLongPressShowsTheTitleAndTheTags() throws Exception {
        // Maps every file descriptor to the key "asset", so the artist added below is returned for
        // any track opened from a descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        AndromoActivity screen = open().get();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, 2).createContextMenu(menu);
        // Track info is expected to be the last context menu item, carrying group id 6.
        MenuItem trackInfo = menu.getItem(menu.size() - 1);
        assertEquals(6, trackInfo.getGroupId());
        screen.onContextItemSelected(trackInfo);
        // The dialog may appear only after queued work runs, so the test waits for it to become
        // the latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone G", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void leavingTheScreenStopsItsSound() {
        ActivityController<? extends AndromoActivity> controller = open();
        row(controller.get(), 0).performClick();
        deliver();
        // userLeaving alone must stop the sound; playback is then restarted so that pause alone is
        // checked as well.
        controller.userLeaving();
        deliver();
        assertTrue(service.isStopped());

        row(controller.get(), 0).performClick();
        deliver();
        controller.pause();
        deliver();
        assertTrue(service.isStopped());
    }

    @Test
    public void aDownloadedTrackStaysPinnedOnceTheCacheIsBound() throws Exception {
        // A real temporary file gives the map an existing path for tone_c.wav in the DOWNLOADED
        // state.
        File file = File.createTempFile("tone_c", ".wav");
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath("tone_c.wav", file.getAbsolutePath());
        map.setStatus("tone_c.wav", CacheItem.CacheState.DOWNLOADED);
        // Registered before open, so the cache the screen binds to holds this entry when the
        // screen starts.
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        open();
        // Pinning happens after binding, not inside open, so the test polls the map until the flag
        // is set.
        waitFor(() -> map.getItem("tone_c.wav").pinned);
        file.delete();
    }
}
