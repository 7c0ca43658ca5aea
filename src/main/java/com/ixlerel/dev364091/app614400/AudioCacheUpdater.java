/*
 * Marks one entry of an audio cache file as downloaded. For a SET_DOWNLOADED intent it loads the
 * map named by the cache filename extra, sets the entry's file path, pinned flag and DOWNLOADED
 * state under the given key, and writes the map back. Results go to in-process listeners through
 * LocalBroadcastManager as SAVED, CANCELLED or ERROR, each carrying the start intent's extras.
 * onStartCommand runs on the main thread, enters the foreground on Android O and later, and turns
 * a CANCEL action into a trip of the current flag plus stopSelf. onHandleIntent handles queued
 * intents one at a time on the worker thread, and the volatile cacheTask field holds first the
 * load flag, then the save flag.
 */
package com.ixlerel.dev364091.app614400;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Written by the worker before each load and save and read by the main thread; volatile so
     * onStartCommand and onDestroy see the current flag.
     */
    private volatile Cancelable cacheTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The same channel and notification ids as AudioCacheSaver, so the two services share one
     * channel and one notification id.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    private boolean foreground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The labelled block lets each failure or cancel path send its single broadcast and then
        // break out to the shared foreground cleanup at the end.
        handle:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev364091.app614400.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String cacheFilename = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.AUDIO_CACHE_FILENAME");
                // Each of the three extras must be present and non-empty; the first one that is
                // missing sends ERROR and ends handling before any file is read.
                if (cacheFilename == null ||
                        cacheFilename.length() == 0) {
                    sendError(intent);
                    break handle;
                }
                final String key = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.KEY");
                if (key == null ||
                        key.length() == 0) {
                    sendError(intent);
                    break handle;
                }
                final String path = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.PATH");
                if (path == null ||
                        path.length() == 0) {
                    sendError(intent);
                    break handle;
                }

                // A new map is created for each intent; load fills it from the cache file before
                // the entry is changed.
                AudioCacheMap audioCacheMap = new AudioCacheMap();
                // The worker keeps its own references to the flags, since onDestroy clears the
                // field while a load or save may still run.
                final Cancelable loadTask = new CancelFlag();
                cacheTask = loadTask;
                // The catch for FileNotFoundException must stay ahead of IOException, its
                // superclass, because Java rejects the reverse order as unreachable.
                try {
                    audioCacheMap.load(this, cacheFilename, loadTask);
                    // A tripped load flag ends handling with CANCELLED before the entry is
                    // changed, so nothing is saved.
                    if (loadTask.isCancelled()) {
                        sendCancelled(intent);
                        cacheTask = null;
                        break handle;
                    }
                    cacheTask = null;
                } catch (FileNotFoundException e) {
                    // Missing cache file: continue with an empty map
                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(intent);
                    cacheTask = null;
                    break handle;
                }

                // The three setters use the same key, so for key "a" and path "/x" the entry "a"
                // ends up pinned, DOWNLOADED and pointing at "/x".
                audioCacheMap.setFilePath(key, path);
                audioCacheMap.setPinned(key, true);
                audioCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                // Storing a separate save flag in cacheTask makes a cancel from this point on
                // reach the save instead of the finished load.
                final Cancelable saveTask = new CancelFlag();
                cacheTask = saveTask;
                try {
                    audioCacheMap.save(this, cacheFilename, saveTask);
                    // As with load, the flag is checked after save returns, and a tripped flag
                    // yields CANCELLED instead of SAVED.
                    if (saveTask.isCancelled()) {
                        sendCancelled(intent);
                        break handle;
                    }
                    cacheTask = null;

                    final Intent localIntent = new Intent();
                    localIntent.setAction("com.ixlerel.dev364091.app614400.AudioCacheUpdater.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) localIntent.putExtras(intent.getExtras());
                    localBroadcastManager.sendBroadcast(localIntent);
                    // Breaking here skips the sendError below, which is reached only when save
                    // throws IOException.
                    break handle;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                sendError(intent);
            } else if ("com.ixlerel.dev364091.app614400.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }

        // Every break out of the handle block lands here, so error and cancel paths also leave the
        // foreground.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android O and later every non-null start enters the foreground first, a CANCEL intent
        // included, which then leaves it at once below.
        if (intent != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                //Construct a notification
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(getApplicationContext(), channelId)
                                .setContentTitle(getString(R.string.audio_notification_saving))
                                .setContentText("")
                                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                .setSmallIcon(R.drawable.ic_save_white_24dp)
                                .setShowWhen(false);
                Notification notification = builder.build();
                foreground = true;
                startForeground(notificationId, notification);
            }
            //Intent action
            String action = intent.getAction();
            if (action != null) {
                // Handled on the main thread because the worker is busy with the current load or
                // save and would reach this intent only afterwards.
                if (action.equals("com.ixlerel.dev364091.app614400.AudioCacheUpdater.action.CANCEL")) {
                    if (cacheTask != null) {
                        cacheTask.cancel();
                    }

                    stopForeground(true);
                    foreground = false;
                    // stopSelf without a start id stops the service even with intents still
                    // queued; onDestroy then trips and clears whatever flag cacheTask holds.
                    stopSelf();
                }
            }
        }
        // The intent is still queued, so a CANCEL intent also reaches onHandleIntent, where its
        // branch does nothing.
        return super.onStartCommand(intent,flags,startId);
    }

    /**
     * Sends CANCELLED with the start intent's extras copied in.
     */
    private void sendCancelled(Intent intent) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.ixlerel.dev364091.app614400.AudioCacheUpdater.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) localIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Shared by every failure path: a missing extra, a load IOException other than a missing file,
     * and a save IOException.
     */
    private void sendError(Intent intent) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.ixlerel.dev364091.app614400.AudioCacheUpdater.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) localIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(localIntent);
    }
}
