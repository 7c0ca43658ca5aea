/*
 * Runs AudioCacheService end to end under Robolectric. Each test binds the service and has it load
 * the shared cache file through AudioCacheLoader. It then takes the FileDownloader and
 * AudioCacheSaver intents the service starts from the application's started-service queue and
 * handles them, either at once on the test thread or on the intent service's own worker thread. A
 * local HttpServer answers by path: a short track, a long track that stalls halfway, a track held
 * back until released, and a 500 for anything else. Three latches let a test hold the server at
 * those points. Results are read from item states, files on disk and the local broadcasts gathered
 * in broadcasts.
 */
package com.ixlerel.dev364091.app614400;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The offline cache through the intents the screens send and the calls they make on the bound
 * service; the tracks come from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action, broadcast and extra name the cache and its workers use; received and
     * serviceIntent put it in front of the short names.
     */
    private static final String X = "com.ixlerel.dev364091.app614400.";
    private static final byte[] TRACK = "ID3 a short track".getBytes();
    /**
     * 5 << 20 is 5,242,880 bytes, sent as two halves of 2,621,440, so a download can be caught
     * between them.
     */
    private static final int LONG_TRACK = 5 << 20;

    /**
     * Counted down by serve once the first half of long.mp3 has been flushed; startLongDownload
     * waits on it.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Holds back the second half of long.mp3 until a test counts it down.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    /**
     * Holds back the whole queued.mp3 response until counted down, so a download queued behind
     * another cannot finish early.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every local broadcast that matches the filter in setUp, in arrival order; it grows only when
     * the main looper is idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Application app;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        // a new process: no cache map registered yet
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // One receiver for the six actions reported by the service, the downloader and the saver.
        IntentFilter filter = new IntentFilter(X + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(X + "AudioCache.broadcast.DELETED");
        filter.addAction(X + "AudioCache.broadcast.ERROR");
        filter.addAction(X + "AudioCache.broadcast.SAVED");
        filter.addAction(X + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(X + "AudioCacheSaver.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers on the main looper, so a broadcast sent from a worker
        // shows up here only after idle or waitFor.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opening both latches lets a serve call that is still waiting return before the server
        // stops, instead of holding its thread for up to 10 seconds.
        resume.countDown();
        release.countDown();
        server.stop(0);
    }

    /**
     * Picks the reply by path alone; the try-with-resources closes the body, which ends the
     * exchange on every branch, the 500 included.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/queued.mp3")) {
                // Waits at most 10 seconds; if the latch is never opened, the track is sent
                // anyway.
                release.await(10, TimeUnit.SECONDS);
            }
            if (path.equals("/track.mp3") || path.equals("/queued.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, TRACK.length);
                out.write(TRACK);
            } else if (path.equals("/long.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full 5 MiB is announced up front, so a client that stops after the first
                // half holds a short, incomplete body.
                exchange.sendResponseHeaders(200, LONG_TRACK);
                out.write(new byte[LONG_TRACK / 2]);
                // The flush pushes the first half to the client before the wait, so the downloader
                // can be seen mid-transfer.
                out.flush();
                halfSent.countDown();
                resume.await(10, TimeUnit.SECONDS);
                out.write(new byte[LONG_TRACK / 2]);
            } else {
                // A length of -1 means no body; serverErrorEndsInErrorWithItsMessage expects this
                // to reach the screens as "HTTP 500 Internal Server Error".
                exchange.sendResponseHeaders(500, -1);
            }
        } catch (IOException | InterruptedException e) {
            // the client stopped reading
        }
    }

    /**
     * Binds as the screens do and opens the shared cache file, whose load runs through the loader.
     */
    private AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // create() runs onCreate; the binder from onBind holds a reference to the service, which
        // the test uses directly.
        ServiceBinder binder = (ServiceBinder) controller.create().get().onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService service = (AudioCacheService) binder.service.get();
        // Choosing the file starts AudioCacheLoader; its intent is handled here on the test
        // thread, and idle then delivers the loaded map to the service.
        service.setCurrentFile("audio_cache.dat");
        Intent load = next(AudioCacheLoader.class);
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();
        return service;
    }

    /**
     * Skips intents started for other services until it finds one for serviceClass; if none is
     * left, getNextStartedService returns null and the test fails with a NullPointerException.
     */
    private Intent next(Class<?> serviceClass) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!serviceClass.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /**
     * Handles the next download request synchronously, then idles so the service applies the
     * result and its broadcasts arrive.
     */
    private void runDownloader() {
        Intent request = next(FileDownloader.class);
        Robolectric.buildIntentService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
    }

    /** Runs the download on the downloader's own worker thread until half of the track is in. */
    private FileDownloader startLongDownload(AudioCacheService service, String uri) throws InterruptedException {
        // onStartCommand, unlike onHandleIntent, queues the request on the IntentService's worker
        // thread, leaving the test thread free to act while serve holds the transfer.
        service.startDownload(uri);
        Intent request = next(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        downloader.onStartCommand(request, 0, 1);
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // waitFor keeps idling the main looper, so the DOWNLOADING state the service sets in reply
        // to the worker becomes visible.
        waitFor(() -> service.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        return downloader;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper, then checks the condition, every 10 ms, and fails after 10 seconds;
     * it is package-private so Audioplayer3523e616aeTest can reuse it.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        for (idle(); !condition.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /**
     * Searches from the end, so the latest broadcast with that action wins; returns null when
     * there is none.
     */
    private Intent received(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(X + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Builds the explicit intent the screens send: the full action name and the track's uri in
     * FROM_URI.
     */
    private Intent serviceIntent(String action, String uri) {
        return new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", uri);
    }

    @Test
    public void downloadIntentKeepsThePinnedTrackAndBroadcastsDownloaded() throws IOException {
        AudioCacheService service = bind(Robolectric.buildService(AudioCacheService.class));
        String uri = base + "/track.mp3";
        service.onStartCommand(serviceIntent("DOWNLOAD", uri), 0, 1);
        runDownloader();

        // Going through the DOWNLOAD action, rather than startDownload, pins the item as well as
        // caching its file.
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertTrue(service.isDownloaded(uri));
        File file = new File(service.getFilePath(uri));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        // the screens look the file up by the item's file name
        assertTrue(new File(service.getFilePath(item.fileName)).exists());
        Intent downloaded = received("AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(X + "extra.FROM_URI"));
        assertEquals(file.getPath(), downloaded.getStringExtra(X + "extra.TO_PATH"));

        // a track already in the cache, or no track, starts no download and raises no notification
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(service.download(uri, false, false, null));
        assertFalse(service.startDownload(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedByTheNextSave() throws Exception {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class);
        String uri = base + "/track.mp3";
        // The change made later must leave a second AudioCacheSaver intent in the queue; next
        // fails if there is none.
        bind(first).startDownload(uri);
        runDownloader();
        Intent save = next(AudioCacheSaver.class);
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // the screen marks the track playing after the file was written, before SAVED arrives
        Thread.sleep(5);
        first.get().setItemStatus(uri, CacheItem.CacheState.PLAYING);
        idle();
        first.destroy();
        save = next(AudioCacheSaver.class);
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);

        // A fresh map reads the file itself, so the check does not depend on the service's map
        // still held in memory.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "audio_cache.dat", new CancelFlag());
        assertEquals(CacheItem.CacheState.PLAYING, saved.getItem(uri).state);
    }

    @Test
    public void aCancelDuringASaveIsReportedCancelled() throws Exception {
        bind(Robolectric.buildService(AudioCacheService.class)).startDownload(base + "/track.mp3");
        runDownloader();
        Intent save = next(AudioCacheSaver.class);
        IntentServiceController<AudioCacheSaver> saver = Robolectric.buildIntentService(AudioCacheSaver.class, save).create();
        // The registered map is the monitor the saver's write waits on; holding it here keeps the
        // worker BLOCKED until the block ends.
        AudioCacheMap map = AudioCacheService.findCacheMap("audio_cache.dat");
        // mServiceLooper is IntentService's private field; its thread is the worker whose state is
        // polled below.
        Thread worker = ReflectionHelpers.<Looper>getField(saver.get(), "mServiceLooper").getThread();
        // the save, on the saver's worker thread, waits for the map while the cancel arrives
        synchronized (map) {
            saver.get().onStartCommand(save, 0, 1);
            // the file is opened, and the worker waits to write the map into it
            waitFor(() -> app.getFileStreamPath("audio_cache.dat").exists() && worker.getState() == Thread.State.BLOCKED);
            // The cancel and the destroy both arrive while the worker is still blocked on the map.
            saver.get().onStartCommand(new Intent(X + "AudioCacheSaver.action.CANCEL", null, app, AudioCacheSaver.class), 0, 2);
            saver.destroy();
        }
        // Once the monitor is released, the worker goes on and must end by broadcasting CANCELLED.
        waitFor(() -> received("AudioCacheSaver.broadcast.CANCELLED") != null);
    }

    @Test
    public void savedCacheLoadsBackIntoANewServiceThroughTheLoader() {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class);
        String uri = base + "/track.mp3";
        bind(first).startDownload(uri);
        runDownloader();
        String path = first.get().getFilePath(uri);
        Intent save = next(AudioCacheSaver.class);
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        idle();
        // SAVED names the file it wrote in FILENAME.
        assertEquals("audio_cache.dat", received("AudioCache.broadcast.SAVED").getStringExtra(X + "extra.FILENAME"));
        first.destroy();

        // Clearing the registration, as setUp does, makes the second service read the file back
        // instead of reusing the map in memory.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService second = bind(Robolectric.buildService(AudioCacheService.class));
        assertTrue(second.isDownloaded(uri));
        assertEquals(path, second.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem(uri).state);
    }

    @Test
    public void cancelDuringADownloadEndsCancelledWithoutAFileAndTheQueuedOneRuns() throws Exception {
        AudioCacheService service = bind(Robolectric.buildService(AudioCacheService.class));
        String uri = base + "/long.mp3";
        String queued = base + "/queued.mp3";
        // the second request is queued behind the first
        FileDownloader downloader = startLongDownload(service, uri);
        File file = new File(service.getFilePath(uri));
        service.startDownload(queued);
        // The queued request goes to the same downloader, so it waits on that worker behind the
        // stalled transfer.
        downloader.onStartCommand(next(FileDownloader.class), 0, 2);

        service.cancelDownload(uri);
        // The cancel request the service started is delivered to the running downloader as well.
        downloader.onStartCommand(next(FileDownloader.class), 0, 3);
        // Sending the second half lets the worker return from the cancelled transfer and take up
        // the queued one.
        resume.countDown();
        waitFor(() -> service.getItem(queued).state == CacheItem.CacheState.DOWNLOADING);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(file.exists());
        // the download notification stays for the queued download
        assertFalse(shadowOf(service).isForegroundStopped());

        release.countDown();
        // The worker runs a runnable posted to its handler only after onHandleIntent for the
        // queued download returns, so the latch marks that the queue is empty.
        CountDownLatch drained = new CountDownLatch(1);
        ReflectionHelpers.<Handler>getField(downloader, "mServiceHandler").post(drained::countDown);
        assertTrue(drained.await(10, TimeUnit.SECONDS));
        idle();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(queued).state);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getFilePath(queued)).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
        // the cancel is reported once, by the worker, with the request's path
        assertEquals(1, broadcasts.stream().filter(b -> b.getAction().endsWith("CANCELLED")).count());
        assertTrue(received("FileDownloader.broadcast.CANCELLED").hasExtra(X + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void aCancelWithoutExtrasStopsTheRunningDownload() throws Exception {
        AudioCacheService service = bind(Robolectric.buildService(AudioCacheService.class));
        String uri = base + "/long.mp3";
        FileDownloader downloader = startLongDownload(service, uri);
        // A CANCEL with no FROM_URI still stops the transfer that is running.
        downloader.onStartCommand(new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, 2);
        resume.countDown();
        waitFor(() -> service.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesTheFile() throws InterruptedException {
        AudioCacheService service = bind(Robolectric.buildService(AudioCacheService.class));
        String uri = base + "/track.mp3";
        service.startDownload(uri);
        runDownloader();
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        // DELETE removes the file on its own; the broadcast is awaited rather than taken after a
        // single idle.
        service.onStartCommand(serviceIntent("DELETE", uri), 0, 2);
        waitFor(() -> received("AudioCache.broadcast.DELETED") != null);

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        // Deleting returns the item to READY, so it stays known to the cache without a file.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void serverErrorEndsInErrorWithItsMessage() {
        AudioCacheService service = bind(Robolectric.buildService(AudioCacheService.class));
        String uri = base + "/missing.mp3";
        service.startDownload(uri);
        runDownloader();

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.isDownloaded(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        // the service hands the downloader's message on, with the track's key in FILE
        Intent error = received("AudioCache.broadcast.ERROR");
        // The downloader's message for the 500 reply is passed on unchanged.
        assertEquals("HTTP 500 Internal Server Error", error.getStringExtra(X + "extra.ERROR_MESSAGE"));
        assertEquals(uri, error.getStringExtra(X + "extra.FILE"));
    }
}
