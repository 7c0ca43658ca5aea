/*
 * Drives the player screen Audioplayer_1586397157_3523e616ae as a user would. open taps its tile
 * in HomeActivity, builds the activity from the intent that tap started, binds AudioService as a
 * second client and runs everything started so far through pump. The JVM's HTTP proxy settings
 * send plain http requests to a local HttpServer. That server serves a podcast feed whose number
 * of episodes can be changed, the same bytes for any .mp3, and a replaceable statistics page at
 * /7.html whose hits are counted. Tests then tap rows, buttons and option items, pick context-menu
 * entries, and check the services' state and what the screen shows.
 */
package com.ixlerel.dev364091.app614400;

import static com.ixlerel.dev364091.app614400.AudioCacheServiceTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio player through its screen, opened from the home screen, with the services it binds
 * and starts run as the device runs them. The podcast feed, its episodes and the live stream's
 * statistics page come from a server on 127.0.0.1, the JVM's HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer3523e616aeTest {

    /**
     * The first episode's enclosure, as the feed writes it; through the proxy, the request for it
     * reaches serve.
     */
    private static final String EPISODE = "http://feeds.example.com/1.mp3";
    private static final byte[] EPISODE_BYTES = "ID3 an episode".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * volatile because the server's thread reads it while the test thread changes it; refresh
     * expects a third episode once it is 3.
     */
    private volatile int episodes = 2;
    /**
     * Seven comma-separated values in StreamMetadata's order: 3 current listeners, 1 online, 9
     * peak, 50 maximum, 2 unique, 128 bitrate, then the title.
     */
    private volatile String statsPage = "<html><body>3,1,9,50,2,128,Band - Song</body></html>";
    /**
     * Counts fetches of the statistics page, so a test can check that a page with no figures is
     * not asked for again.
     */
    private volatile int statsRequests;
    private ActivityController<Audioplayer_1586397157_3523e616ae> controller;
    private Audioplayer_1586397157_3523e616ae screen;
    private AudioService audio;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        // With these proxy properties set, an http request to any host is sent to this server, and
        // the request's path still tells the pages apart.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The services that a screen binds are created and bound as on a device.
        System.setProperty("robolectric.bindRealServices", "true");
        // 60000 ms per track gives a total time of "1:00" and a seek bar maximum of 60000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // a new process: no cache map registered, no interstitial loaded
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AdManager.interstitial = null;
    }

    @After
    public void tearDown() {
        // Cleared so later tests in the same JVM neither go through the stopped server nor bind
        // real services.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("robolectric.bindRealServices");
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        StringBuilder body = new StringBuilder();
        if (path.equals("/podcast.xml")) {
            body.append("<rss><channel><title>Example</title>");
            // Episode i gets the title "Episode i", the description "Number i" and an enclosure
            // named i.mp3.
            for (int i = 1; i <= episodes; i++) {
                body.append("<item><title>Episode ").append(i).append("</title><description>Number ").append(i)
                        .append("</description><enclosure url=\"http://feeds.example.com/").append(i).append(".mp3\"/></item>");
            }
            body.append("</channel></rss>");
        } else if (path.equals("/7.html")) {
            statsRequests++;
            body.append(statsPage);
        }
        // Every .mp3 path gets the same episode bytes; a path that matches nothing gets an empty
        // 200 reply.
        byte[] bytes = path.endsWith(".mp3") ? EPISODE_BYTES : body.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Opens the player from its tile on the home screen; its playlist manager expands the list. */
    private void open() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        RecyclerView tiles = home.findViewById(R.id.recycler);
        // The tile's adapter position is the screen's index in HomeActivity.SCREENS.
        int tile = Arrays.asList(HomeActivity.SCREENS).indexOf(Audioplayer_1586397157_3523e616ae.class);
        // The list is laid out first, so the tile's view holder exists and can be clicked.
        layOut(tiles).findViewHolderForAdapterPosition(tile).itemView.performClick();
        // Tapping the tile only records the started intent; this builds the player activity from
        // it and runs it through setup.
        controller = Robolectric.buildActivity(Audioplayer_1586397157_3523e616ae.class,
                shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        audio = bind(AudioService.class);
        pump();
    }

    /** Binds the service as a second client, which keeps it alive as a started service is. */
    private <S> S bind(Class<S> type) {
        // A one-element array lets the anonymous connection hand the service back; idle delivers
        // onServiceConnected, and the method returns null if it never runs.
        final Object[] bound = new Object[1];
        app.bindService(new Intent(app, type), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((ServiceBinder) binder).service.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle();
        return type.cast(bound[0]);
    }

    /** Runs what the screen and its services started: the intent services, and the audio service's actions. */
    private void pump() throws Exception {
        idle();
        // Drains the started-service queue, idling after each intent, so services started while an
        // intent is handled are picked up in the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // AudioService's START action is skipped, and its other actions go to the bound
            // instance audio, so every action acts on the one service the test checks.
            if (type == AudioService.class && !"com.ixlerel.dev364091.app614400.audio.action.START".equals(intent.getAction())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // Intent services run synchronously on the test thread through handleIntent; a
                // started service of any other type is dropped.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * measure(0, 0) measures unconstrained, and a 100000-pixel-tall layout gives every row a view
     * holder.
     */
    private static RecyclerView layOut(RecyclerView recycler) {
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 100000);
        return recycler;
    }

    private View row(int position) {
        // Lays the list out again on each call, so rows reflect the latest adapter changes.
        return layOut(screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    private ContextMenuBuilder contextMenu(int position) {
        // Builds the row's context menu as a long press would, through the row's
        // createContextMenu.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** The groups of the entries that the row's context menu offers, in their order. */
    private List<Integer> groups(int position) {
        // Entries are told apart by group id; the tests compare these lists, e.g. 6, 1, 2, 3, 4,
        // 14 for the live stream row.
        ContextMenuBuilder menu = contextMenu(position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Long-presses the row and picks the entry of the group that its context menu offers. */
    private void longPress(int position, int group) throws Exception {
        ContextMenuBuilder menu = contextMenu(position);
        MenuItem entry = null;
        // If several entries share the group, the last one is picked; if none has it,
        // assertNotNull fails and lists the group.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                entry = menu.getItem(i);
            }
        }
        assertNotNull("offered: " + group, entry);
        // Hands the entry to the screen, as the framework does when the entry is chosen.
        screen.onContextItemSelected(entry);
        pump();
    }

    /** Taps each row in turn: the track that plays is the one that the row shows. */
    private void assertEachRowPlaysWhatItShows() throws Exception {
        // Compares titles rather than positions, so it also holds while shuffle reorders the rows.
        List<String> shown = titles();
        for (int i = 0; i < shown.size(); i++) {
            row(i).performClick();
            pump();
            assertEquals(shown.get(i), audio.getCurrentItem().title);
        }
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog is showing, the dialog has no such view, or the view is not
        // VISIBLE, so a hidden field can be told apart from an empty one.
        TextView view = dialog != null ? (TextView) dialog.findViewById(id) : null;
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void fromHomeItListsItsTracksAndPlaysATappedRowWithTitleTimeAndSeekBarFollowing() throws Exception {
        open();
        // Two local tracks, the feed's two episodes, then the live stream.
        assertEquals(List.of("Track one", "Track two", "Episode 1", "Episode 2", "Example radio"), titles());

        row(1).performClick();
        pump();
        assertTrue(audio.isPlaying());
        assertEquals("track_two.wav", audio.getCurrentItem().uri);
        assertEquals("Track two", text(R.id.track_title));
        // 60000 ms is 60 seconds: 60 / 60 = 1 minute and 60 % 60 = 0 seconds, so "1:00".
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        // After 2100 ms the position shows as "0:02", and the progress divided by 1000 is 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2, seekBar.getProgress() / 1000);

        // a drag on the seek bar moves the track
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        // The drag at 30000 moves playback to 30000 ms, shown as "0:30".
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void theMusicControlsActOnTheAudioService() throws Exception {
        open();
        row(0).performClick();
        pump();
        click(R.id.pause);
        assertTrue(audio.isPaused());
        // Pausing swaps the buttons, so play is visible again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        assertEquals("track_two.wav", audio.getCurrentItem().uri);
        assertEquals("Track two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("track_one.wav", audio.getCurrentItem().uri);

        // One tap on the repeat indicator moves repeat to ONE_TRACK and shows a toast.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOptionsMenuSharesRepeatsShufflesStopsAndRefreshReexpandsTheFeed() throws Exception {
        open();
        row(0).performClick();
        pump();
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to " followed by the playing track's title.
        assertEquals("Listening to Track one", share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEachRowPlaysWhatItShows();
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // Turning shuffle off brings back the feed's order.
        assertEquals(List.of("Track one", "Track two", "Episode 1", "Episode 2", "Example radio"), titles());
        assertEachRowPlaysWhatItShows();
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

        // The feed now has a third episode; refresh fetches it again and lists it before the
        // stream row.
        episodes = 3;
        menu(R.id.refresh);
        assertEquals(List.of("Track one", "Track two", "Episode 1", "Episode 2", "Episode 3", "Example radio"), titles());
    }

    /**
     * A row offers play, or pause or resume with stop and restart while it is the playing list's
     * current track; a remote file adds the cache entries, a live stream does not.
     */
    @Test
    public void aLongPressOffersAndRunsThePlaybackEntriesThatFitTheRow() throws Exception {
        open();
        // The live stream row offers no download or delete entries, so groups 11, 12, 13 and 19
        // are missing from it.
        assertEquals(List.of(6, 1, 2, 3, 4, 14), groups(4));
        assertEquals(List.of(6, 1, 2, 3, 4, 14, 11, 12, 13, 19), groups(2));
        // Group 14 plays the tapped episode.
        longPress(2, 14);
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE, audio.getCurrentItem().uri);
        // While this row is the current track, 14 is replaced by 16, 17 and 18.
        assertEquals(List.of(6, 1, 2, 3, 4, 16, 17, 18, 11, 12, 13, 19), groups(2));
        // Group 16 pauses, and 15 then takes its place; 15 resumes and 17 stops, after which the
        // row offers 14 again.
        longPress(2, 16);
        assertTrue(audio.isPaused());
        assertEquals(List.of(6, 1, 2, 3, 4, 15, 17, 18, 11, 12, 13, 19), groups(2));
        longPress(2, 15);
        assertTrue(audio.isPlaying());
        longPress(2, 17);
        assertTrue(audio.isStopped());
        assertEquals(List.of(6, 1, 2, 3, 4, 14, 11, 12, 13, 19), groups(2));
    }

    @Test
    public void aLongPressDownloadsFromTheServerPlaysKeepsThePinAndDeletes() throws Exception {
        open();
        // Bound as another client, so the cache's items and files can be read directly.
        AudioCacheService cache = bind(AudioCacheService.class);
        // Group 12 on the second episode's row downloads it; pump runs the downloader to its end.
        longPress(3, 12);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem("http://feeds.example.com/2.mp3").state);

        // download and play: the track plays from its file once it is in
        longPress(2, 11);
        // Group 11 downloads and plays; isStreaming being false shows playback comes from the
        // cached file.
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
        File file = new File(cache.getFilePath(EPISODE));
        assertArrayEquals(EPISODE_BYTES, Files.readAllBytes(file.toPath()));
        assertTrue(cache.getItem(EPISODE).pinned);

        // at the next start the sync marks the playing track, and the downloaded file stays pinned
        controller.pause().stop();
        pump();
        controller.restart().resume();
        pump();
        // Awaited with waitFor, because the PLAYING state reaches the cache only after later
        // looper turns.
        waitFor(() -> cache.getItem(EPISODE).state == CacheItem.CacheState.PLAYING);
        assertTrue(cache.getItem(EPISODE).pinned);

        // Group 19 deletes the cached file; waitFor gives the removal time to happen.
        longPress(2, 19);
        waitFor(() -> !file.exists());
        assertFalse(cache.isDownloaded(EPISODE));
    }

    @Test
    public void aLongPressSetsARingtoneAndShowsTrackInfo() throws Exception {
        open();
        // SetRingtoneServiceTest's MediaProvider, registered under MediaStore.AUTHORITY, records
        // what the ringtone code inserts.
        SetRingtoneServiceTest.MediaProvider media =
                Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        // Storage is mounted and the write permission granted before the ringtone entry is picked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 1 on the first row inserts the track; id 1 in the expected uri is the first row
        // the provider holds.
        longPress(0, 1);
        assertEquals("Track one", media.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // an episode's tags
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        // Group 6 opens the info dialog; the tags are read off the main thread, so the artist
        // field is awaited.
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        longPress(2, 6);
        waitFor(() -> "Band".equals(dialogText(R.id.artist_text)));
        assertEquals("Episode 1", dialogText(R.id.title_text));
        assertEquals("2001", dialogText(R.id.year_text));
        assertEquals("Number 1", dialogText(R.id.description_text));

        // the live stream's statistics; Robolectric prepares a managed dialog only when it creates
        // it, so the shown one is removed for the next to be prepared, as a device prepares each
        screen.removeDialog(2);
        // The stream's title is followed by the song from the page, and "Listeners: 3 (2 unique)"
        // comes from the first and fifth figures of statsPage.
        longPress(4, 6);
        waitFor(() -> dialogText(R.id.shoutcast_text) != null);
        assertEquals("Example radio\n\nBand - Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is online\nListeners: 3 (2 unique)"));

        // a page that holds no statistics is not asked for again
        screen.removeDialog(2);
        // With no figures on the page, the fetch fails and shows a toast; the third press sends no
        // request, so statsRequests stays at 2, one for each earlier press.
        statsPage = "<html><body>Server is down</body></html>";
        longPress(4, 6);
        waitFor(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        longPress(4, 6);
        assertEquals("Example radio", dialogText(R.id.title_text));
        assertEquals(null, dialogText(R.id.shoutcast_text));
        assertEquals(2, statsRequests);
    }

    @Test
    public void trackInfoBeingReadAtARotationIsShownOnTheRecreatedScreen() throws Exception {
        open();
        // the tag reads wait until they are run, so the rotation comes while the first one is due
        List<Runnable> reads = new ArrayList<>();
        // AsyncTask work is collected in reads instead of being run, so a test decides when each
        // read runs.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        longPress(0, 6);
        // recreate destroys the screen and builds a new one, so screen is fetched again.
        controller.recreate();
        screen = controller.get();
        // a device restores the progress dialog that was showing, before the list is loaded back;
        // Robolectric keeps no managed dialogs to restore
        int restored = reads.size();
        screen.showDialog(3);
        pump();
        // Running that read must fill in the title on the recreated screen.
        reads.get(restored).run();
        waitFor(() -> "Track one".equals(dialogText(R.id.title_text)));
    }
}
