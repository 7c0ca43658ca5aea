/*
 * Tests that SetRingtoneService downloads a remote sound, copies it to the public alarms
 * directory, adds it to the media store and makes it the default alarm. A missing remote file must
 * instead give an error broadcast and add nothing. MediaProvider is registered under the
 * MediaStore authority, so the service's media-store calls reach it. Inserted rows get 1-based ids
 * from their position in a list. setSound runs one request synchronously and idles the main looper
 * so its local broadcast reaches results.
 */
package com.ixlerel.dev364091.app614400;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of the service's broadcasts, in the order they arrive.
     */
    private final List<String> results = new ArrayList<>();
    private MediaProvider media;

    /** The device's MediaStore: keeps the rows added and gives each the type of its MIME type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The row at list index i has id i + 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // The id in the URI is 1-based, so for example "…/1" reads rows.get(0). Its stored
            // MIME type is returned as the type.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the new list size, so the first insert returns an id of 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY sends every resolver call for a media-store URI
        // to this provider.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * The folder is empty in this test, and the type chooses which default sound is set.
     */
    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRemoteFileBecomesTheAlarmAndAMissingOneIsAnError() throws Exception {
        // Four RIFF header bytes and four payload bytes, checked byte for byte in the copy below.
        byte[] sound = {'R', 'I', 'F', 'F', 1, 2, 3, 4};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /alarm.wav has a handler. A request for /gone.wav matches no context, and the
        // server answers it with 404.
        server.createContext("/alarm.wav", exchange -> {
            exchange.sendResponseHeaders(200, sound.length);
            exchange.getResponseBody().write(sound);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            setSound(new AudioItem(base + "/alarm.wav", "", "", AudioItem.TrackType.FILE), "", RingtoneManager.TYPE_ALARM);
            setSound(new AudioItem(base + "/gone.wav", "", "", AudioItem.TrackType.FILE), "", RingtoneManager.TYPE_ALARM);
        } finally {
            server.stop(0);
        }

        // One success and then one error, in the order of the two calls. The second download
        // fails.
        assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR), results);
        // The copy is named after the last path segment of the URL.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "alarm.wav");
        assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
        // The failed download added no row, so only the alarm's row exists.
        assertEquals(1, media.rows.size());
        assertEquals("alarm.wav", media.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        // The default alarm is set to the external audio URI with id 1, the id this provider
        // returned for the one row.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
