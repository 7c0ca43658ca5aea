/*
 * Tests the three generated playlist-manager IntentServices, which share one naming scheme.
 * Actions are a manager's prefix plus "action." and a name. Broadcasts are the prefix plus
 * "broadcast." and a name. Extras all sit under PM. listen registers one local receiver for every
 * broadcast of every manager. run executes a single intent on the test thread, idles the looper,
 * then returns and clears the short names of the broadcasts received, in order. Each manager's
 * current playlist and status are read and set through its static methods, so tests set or clear
 * the current playlist before acting. The cases cover expanding a feed and saving it, loading it
 * back, missing or stale files, unreadable files, saving with no playlist, and expanding without
 * track arrays.
 */
package com.ixlerel.dev364091.app614400;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PM = "com.ixlerel.dev364091.app614400.PlaylistManager.extra.";
    private static final String P1 = "com.ixlerel.dev364091.app614400.Audioplayer_1583068743_3d27795cb7.PlaylistManager.";
    private static final String P2 = "com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.";
    private static final String P3 = "com.ixlerel.dev364091.app614400.Audioplayer_1586397157_3523e616ae.PlaylistManager.";
    /**
     * A minimal RSS feed with two items, each with an enclosure URL. Expanding turns each item
     * into one track.
     */
    private static final String FEED = "<rss><channel><title>Example</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://feeds.example.com/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://feeds.example.com/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of broadcasts received since the last run, in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // An intent with no categories matches the filter either way. The category also lets
        // broadcasts that carry CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Five names for each of the three prefixes give fifteen actions in the filter.
        for (String prefix : new String[]{P3, P2, P1}) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private List<String> run(Class<? extends IntentService> manager, Intent intent) {
        // handleIntent calls onHandleIntent on the test thread, so the manager's work is done when
        // this returns.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        // LocalBroadcastManager delivers through a handler on the main looper, so the receiver
        // runs only when the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // For example, an action ending in "PlaylistManager.broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            names.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
        }
        // Cleared so each run returns only the broadcasts its own intent caused.
        broadcasts.clear();
        return names;
    }

    private Intent intent(String action, String filename) {
        return new Intent(P3 + "action." + action).putExtra(PM + "FILENAME", filename);
    }

    @Test
    public void expandReadsTheFeedAndSaveWritesWhatLoadReads() throws Exception {
        // Port 0 lets the system pick a free port. The handler below answers every path with the
        // feed.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Making the local server the HTTP proxy sends the app's plain-HTTP feed requests to it,
        // whatever host the arrays name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            // Expanding works on the manager's current playlist, so a playlist with only an id and
            // an owner class is set first.
            Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
            shell.id = "Audioplayer_1586397157_3523e616ae/playlist_2";
            shell.ownerClassName = Audioplayer_1586397157_3523e616ae.class.getName();
            Audioplayer_1586397157_3523e616ae_PlaylistManager.setCurrentPlaylist(shell.build());
            Intent expand = intent("EXPAND", "p3.json")
                    .putExtra(PM + "FILES_RES_ID", R.array.Audioplayer_1586397157_3523e616ae_track_files)
                    .putExtra(PM + "TITLES_RES_ID", R.array.Audioplayer_1586397157_3523e616ae_track_titles)
                    .putExtra(PM + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1586397157_3523e616ae_track_descriptions)
                    .putExtra(PM + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1586397157_3523e616ae_track_types)
                    .putExtra(PM + "SAVE_AFTER_EXPANDING", true);
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                    run(Audioplayer_1586397157_3523e616ae_PlaylistManager.class, expand));
        } finally {
            // Cleared even when an assertion fails, so later HTTP requests are not sent to the
            // stopped server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
        Playlist expanded = Audioplayer_1586397157_3523e616ae_PlaylistManager.getCurrentPlaylist();
        // The feed's two enclosures sit at indices 2 and 3, between the array's other entries, and
        // the last entry is a live stream.
        List<String> uris = List.of("track_one.wav", "track_two.wav", "http://feeds.example.com/1.mp3",
                "http://feeds.example.com/2.mp3", "http://radio.example.net/live");
        assertEquals(uris, uris(expanded));
        assertEquals("Episode 2", expanded.getItem(3).title);
        assertEquals(AudioItem.TrackType.FILE, expanded.getItem(3).type);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, expanded.getItem(4).type);

        // With no current playlist, LOAD has to read back the p3.json file that the save just
        // wrote.
        Audioplayer_1586397157_3523e616ae_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), run(Audioplayer_1586397157_3523e616ae_PlaylistManager.class,
                intent("LOAD", "p3.json")));
        Playlist loaded = Audioplayer_1586397157_3523e616ae_PlaylistManager.getCurrentPlaylist();
        assertEquals(uris, uris(loaded));
        // The test expects the folder to be the id's part before the slash.
        assertEquals("Audioplayer_1586397157_3523e616ae", loaded.folder);
        // the playback notification reopens the screen that owns the list
        assertEquals(Audioplayer_1586397157_3523e616ae.class.getName(), loaded.ownerClassName);
        // The feed's description for the first episode survives the save and the load.
        assertEquals("First", loaded.getItem(2).description);
    }

    @Test
    public void aMissingOrStaleFileIsNotLoadedUnlessAnyAgeWillDo() throws Exception {
        // old.json does not exist yet, so the load reports NOT_LOADED with the NOT_FOUND status.
        Intent load = new Intent(P2 + "action.LOAD")
                .putExtra(PM + "FILENAME", "old.json");
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(Audioplayer_1583124317_56633e38d8_PlaylistManager.class, load));
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1583124317_56633e38d8_PlaylistManager.getStatus(app));

        try (OutputStream out = new FileOutputStream(app.getFileStreamPath("old.json"))) {
            // A valid playlist file whose timestamp is old enough that a plain LOAD rejects it as
            // STALE.
            out.write(("{\"timestamp\":1000,\"id\":\"x/playlist_0\",\"repeatMode\":\"OFF\","
                    + "\"shuffleMode\":\"SEQUENTIAL\",\"items\":[{\"uri\":\"a.wav\",\"type\":\"ASSET\"}]}").getBytes("UTF-8"));
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(Audioplayer_1583124317_56633e38d8_PlaylistManager.class, load));
        assertEquals(PlaylistStatus.STALE, Audioplayer_1583124317_56633e38d8_PlaylistManager.getStatus(app));
        // The intent from createLoadIntent loads the same file despite its age.
        assertEquals(List.of("PLAYLIST_LOADED"), run(Audioplayer_1583124317_56633e38d8_PlaylistManager.class,
                Audioplayer_1583124317_56633e38d8_PlaylistManager.createLoadIntent(app, "old.json")));
        assertEquals("a.wav", Audioplayer_1583124317_56633e38d8_PlaylistManager.getCurrentPlaylist().getItemUri(0));

        Intent save = new Intent(P1 + "action.SAVE")
                .putExtra(PM + "FILENAME", "p1.json");
        // With no current playlist there is nothing to save, so SAVE broadcasts ERROR and sets
        // ERROR_SAVING.
        Audioplayer_1583068743_3d27795cb7_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("ERROR"), run(Audioplayer_1583068743_3d27795cb7_PlaylistManager.class, save));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1583068743_3d27795cb7_PlaylistManager.getStatus(app));
    }

    @Test
    public void aFileThatHoldsNoPlaylistIsALoadErrorAndNoLongerLoading() throws Exception {
        // All three managers read from the app's one files directory, so each of them loads this
        // same unparseable file below.
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath("bad.json"))) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(Audioplayer_1583068743_3d27795cb7_PlaylistManager.class,
                new Intent(P1 + "action.LOAD").putExtra(PM + "FILENAME", "bad.json")));
        // The status ends as ERROR_LOADING rather than staying at a loading state.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1583068743_3d27795cb7_PlaylistManager.getStatus(app));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(Audioplayer_1583124317_56633e38d8_PlaylistManager.class,
                new Intent(P2 + "action.LOAD").putExtra(PM + "FILENAME", "bad.json")));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1583124317_56633e38d8_PlaylistManager.getStatus(app));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(Audioplayer_1586397157_3523e616ae_PlaylistManager.class,
                intent("LOAD", "bad.json")));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1586397157_3523e616ae_PlaylistManager.getStatus(app));
    }

    @Test
    public void anExpandWithoutTheTrackArraysIsAnExpandError() {
        // The playlist has an id but no tracks, and the EXPAND intents below carry none of the
        // track-array extras.
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
        shell.id = "Audioplayer_1583068743_3d27795cb7/playlist_1";
        // Each manager keeps its own current playlist, so the shell is built and set once for each
        // of the three.
        Audioplayer_1583068743_3d27795cb7_PlaylistManager.setCurrentPlaylist(shell.build());
        assertEquals(List.of("ERROR"), run(Audioplayer_1583068743_3d27795cb7_PlaylistManager.class,
                new Intent(P1 + "action.EXPAND").putExtra(PM + "FILENAME", "p1.json")));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audioplayer_1583068743_3d27795cb7_PlaylistManager.getStatus(app));
        Audioplayer_1583124317_56633e38d8_PlaylistManager.setCurrentPlaylist(shell.build());
        assertEquals(List.of("ERROR"), run(Audioplayer_1583124317_56633e38d8_PlaylistManager.class,
                new Intent(P2 + "action.EXPAND").putExtra(PM + "FILENAME", "p2.json")));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audioplayer_1583124317_56633e38d8_PlaylistManager.getStatus(app));
        Audioplayer_1586397157_3523e616ae_PlaylistManager.setCurrentPlaylist(shell.build());
        assertEquals(List.of("ERROR"), run(Audioplayer_1586397157_3523e616ae_PlaylistManager.class, intent("EXPAND", "p3.json")));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audioplayer_1586397157_3523e616ae_PlaylistManager.getStatus(app));
    }

    /**
     * Collects every item URI in playlist order, for comparing whole lists.
     */
    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getItemUri(i));
        }
        return uris;
    }
}
