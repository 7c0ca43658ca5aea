/*
 * Each intent is handled in turn on the IntentService worker thread. onHandleIntent reads the
 * track, its asset folder and the sound type, then copyToExternalStorage picks the public folder
 * for that type and streams the track from the first source that applies. addToMediaStore
 * registers the copy, and only then does RingtoneManager make it the default. Any IOException or
 * RuntimeException on the way leaves the result at ERROR, and one broadcast goes out per intent.
 */
package com.ixlerel.dev364091.app614400;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (an asset under the
 * playlist's folder, its downloaded file in the audio cache, or a remote file) into the matching
 * public folder of external storage, adds the copy to MediaStore and makes it the default sound of
 * its type. Broadcasts RINGTONE_SET when done, ERROR when not.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.ixlerel.dev364091.app614400.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An intent without a type is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The result becomes RINGTONE_SET only after the default has been set. A null Uri from the
        // insert or any thrown exception therefore sends ERROR.
        String result = BROADCAST_ERROR;
        try {
            File file = copyToExternalStorage(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", "Cannot set " + item.uri + " as sound type " + type, e);
        }
        // The broadcast is local, so only receivers inside this app get the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    private File copyToExternalStorage(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // TYPE_RINGTONE and any value other than the notification and alarm types fall to the
        // Ringtones folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The return value of mkdirs is ignored. If the folder cannot be made, the
        // FileOutputStream below throws, and the request ends as ERROR.
        dir.mkdirs();
        // The copy is named after the last segment of the track's uri, so "sounds/bell.mp3"
        // becomes bell.mp3. Setting the same track again overwrites that file.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in;
        // A null cache map simply skips the cache branch, and the track is then read from the
        // network.
        AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        // Sources are tried in order: the asset (under the folder when one is given), then a
        // cached download, then the url itself.
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        } else if (cache != null && cache.isCached(item.uri)) {
            in = new FileInputStream(cache.getFilePath(item.uri));
        } else {
            in = new URL(item.uri).openStream();
        }
        // try-with-resources closes the input and output streams even when reading or writing
        // throws.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream, and only the count actually read is written.
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /** Adds the file as a sound of the type only; an earlier entry of the same file is replaced. */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        // The absolute path is both the stored DATA value and the key that the delete below
        // matches.
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        // The MIME type is guessed from the file extension alone.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        // For the three known types, exactly one of the three flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // Removing the row that matches this path first means a repeated run leaves one MediaStore
        // entry for the file, not two.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // insert can return null, and onHandleIntent then reports ERROR.
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
