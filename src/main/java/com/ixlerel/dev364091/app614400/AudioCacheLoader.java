package com.ixlerel.dev364091.app614400;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads one cache file per queued intent on a worker thread and registers the loaded map under
 * the file's name. The outcome goes out as a local LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * broadcast that copies the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Held so that onDestroy can cancel a load still running on the worker thread.
     */
    private Cancelable cacheTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        if (cacheTask != null) {
            cacheTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.FILENAME");
        // This stays the outcome for a null or empty file name and for any IOException other than
        // FileNotFoundException.
        String action = "com.ixlerel.dev364091.app614400.AudioCacheLoader.broadcast.ERROR";
        if (filename != null && filename.length() > 0) {
            final AudioCacheMap audioCacheMap = new AudioCacheMap();
            // A fresh flag for each intent. A cancel from onDestroy stops the load loop between
            // items.
            cacheTask = new CancelFlag();
            try {
                audioCacheMap.load(this, filename, cacheTask);
                // A cancelled load may hold only part of the file, so it is not registered.
                if (cacheTask.isCancelled()) {
                    action = "com.ixlerel.dev364091.app614400.AudioCacheLoader.broadcast.CANCELLED";
                } else {
                    // registered first: the cache service looks the map up when LOADED arrives
                    AudioCacheService.registerCacheMap(filename, audioCacheMap);
                    action = "com.ixlerel.dev364091.app614400.AudioCacheLoader.broadcast.LOADED";
                }
            } catch (FileNotFoundException e) {
                action = "com.ixlerel.dev364091.app614400.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent localIntent = new Intent();
        localIntent.setAction(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, FILENAME among them, let receivers match the outcome to their
        // request.
        localIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
