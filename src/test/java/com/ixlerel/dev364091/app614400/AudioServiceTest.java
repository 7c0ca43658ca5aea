/*
 * Runs AudioService and SoundboardService under Robolectric by calling onStartCommand with their
 * actions and idling the main looper after each call. A receiver records EXTRA_STATE from every
 * state broadcast, so the order of states can be checked. ShadowMediaPlayer makes each track last
 * 1000 ms, so moving the looper clock on by 1100 ms lets a track finish and the service pick the
 * next one. The last test starts a play whose playlist the playlist manager must load first.
 */
package com.ixlerel.dev364091.app614400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the services' extra and action names.
     */
    private static final String X = "com.ixlerel.dev364091.app614400.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * State names in the order they were broadcast.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() {
        // Every track lasts one second and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Registered before any service exists, so the first Preparing state is caught as well.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, new IntentFilter(AudioService.BROADCAST_STATE_CHANGED));
    }

    /** The first soundboard's three asset tones. */
    private static Playlist soundboard() {
        String[] files = {"tone_c.wav", "tone_e.wav", "tone_g.wav"};
        return new Playlist.PlaylistBuilder("Audioplayer_1583068743_3d27795cb7/playlist_1", null)
                .addTracks(files, new String[]{"C", "E", "G"}, new String[]{"", "", ""},
                        new String[]{"asset", "asset", "asset"}).build();
    }

    /**
     * Actions that need no track are sent with index -1; the idle lets the prepare and the
     * broadcasts finish before the next check.
     */
    private static void send(AudioService service, String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(X + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesResumesAndStopsATrack() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(soundboard());
        // Index 1 of C, E, G is tone_e.wav.
        send(service, service.getPlayAction(), 1);
        assertEquals("tone_e.wav", service.getCurrentItem().uri);
        assertEquals("E", service.getTrackTitle());
        assertEquals(1000, service.getDuration());
        assertTrue(service.isPlaying());

        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service, service.getPlayAction(), 1);
        send(service, service.getStopAction(), -1);
        // Playing again after a pause gives Playing with no second Preparing.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
        assertEquals(-1, service.getPosition());
        assertEquals(service.getString(R.string.no_track), service.getTrackTitle());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = soundboard();
        service.setPlaylist(playlist);
        // Index 2 is the last track, so with ALL_TRACKS next wraps around to index 0, and previous
        // wraps back to 2.
        send(service, service.getPlayAction(), 2);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getNextAction(), -1);
        assertEquals("tone_c.wav", service.getCurrentItem().uri);
        send(service, service.getPreviousAction(), -1);
        assertEquals("tone_g.wav", service.getCurrentItem().uri);

        // Without repeat the list plays on to its end and stops there.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service, service.getPlayAction(), 1);
        // Index 1 ends after 1000 ms and moves on to index 2; 1100 ms later the last track has
        // ended and, with repeat off, playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("tone_g.wav", service.getCurrentItem().uri);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffled order is held in items; next from position 0 must play items.get(1).
        playlist.shuffle();
        send(service, service.getPlayAction(), 0);
        send(service, service.getNextAction(), -1);
        assertEquals(playlist.items.get(1).uri, service.getCurrentItem().uri);
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Back in SEQUENTIAL mode, getCurrentIndex gives the current track's place in
        // originalItems.
        assertEquals(playlist.originalItems.indexOf(service.getCurrentItem()), playlist.getCurrentIndex());

        // A soundboard plays the one sound it was asked for.
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        soundboard.setPlaylist(soundboard());
        send(soundboard, X + "soundboard.action.PLAY", 0);
        // After the 1000 ms sound ends, the soundboard stops instead of moving on to index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(soundboard.isStopped());
        assertEquals("tone_c.wav", soundboard.getCurrentItem().uri);
    }

    @Test
    public void aDownloadsPlayWaitsForTheManagerToLoadItsPlaylist() throws Exception {
        Playlist playlist = soundboard();
        // The playlist is written to p1.json so that only the manager's load can bring it back.
        new Playlist.PlaylistLoader(playlist).save(app, "p1.json");
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent load = Audioplayer_1583068743_3d27795cb7_PlaylistManager.createLoadIntent(app, "p1.json");
        service.onStartCommand(new Intent(X + "audio.action.PLAY")
                .putExtra(X + "extra.TRACK_INDEX", 2)
                .putExtra(X + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0, 1);
        // The play starts the manager through the PendingIntent; that load intent is handled here,
        // and idle then lets the service play index 2.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Audioplayer_1583068743_3d27795cb7_PlaylistManager.class, started)
                .create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("tone_g.wav", service.getCurrentItem().uri);
    }
}
