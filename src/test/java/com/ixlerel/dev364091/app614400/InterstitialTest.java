/*
 * Checks that an interstitial ad pauses the audio service's playing track and that the track
 * resumes once the ad closes. The test drives the service by hand: each start intent the app
 * queues is taken from the shadow application and passed to onStartCommand, then the main looper
 * is idled so the work it posts runs before any assertion. The ad loads the first time the home
 * screen is left and shows the second time. A rotation in between must not count as leaving. The
 * ad closes after its shown time passes on the looper's clock.
 */
package com.ixlerel.dev364091.app614400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands the service the next intent that the app started it with, as the system would. */
    private void deliverNextStart(AudioService service) {
        // Takes the oldest start intent still queued on the application. The start id 2 follows
        // the 1 used for the first play command.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anInterstitialPausesThePlayingTrackAndClosingItResumesIt() {
        // An ad left loading by an earlier test lost its main looper with that test.
        AdManager.interstitial = null;
        String uri = "http://feeds.example.com/episode.mp3";
        // Robolectric's media player only prepares data sources that have registered media info.
        // This one is given a 60000 ms duration and no preparation delay, so playback starts as
        // soon as the looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(new Playlist.PlaylistBuilder("Audioplayer_1586397157_3523e616ae/playlist_2", null)
                .addTracks(new String[]{uri}, new String[]{"Episode"}, new String[]{""}, new String[]{"file"})
                .build());
        // The play action with track index 0 starts the only track in the one-track playlist
        // above.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());

        // Leaving a screen loads the interstitial, leaving it again shows it.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // This first time the screen is left, the ad only loads. Nothing is paused yet.
        home.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // A rotation re-creates the screen without leaving it: no ad shows.
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Brings the screen back to the foreground and then rotates it. A configuration change
        // re-creates the activity, which passes through pause and stop without the screen being
        // left.
        home.restart().resume().configurationChange(landscape);
        shadowOf(Looper.getMainLooper()).idle();
        // No pause command was queued, so the rotation did not show the ad.
        assertNull(shadowOf(app).getNextStartedService());
        home.pause().stop();
        // The second time the screen is left, the ad shows, and the start intent it queues pauses
        // the service.
        deliverNextStart(service);
        assertTrue(service.isPaused());

        // Moving the looper clock forward by the ad's shown time closes the ad. Closing it queues
        // the start intent that resumes playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InterstitialAd.SHOWN_MILLIS));
        deliverNextStart(service);
        assertTrue(service.isPlaying());
        // The same URI proves playback resumed the paused track rather than moving to another.
        assertEquals(uri, service.getCurrentItem().uri);
    }
}
