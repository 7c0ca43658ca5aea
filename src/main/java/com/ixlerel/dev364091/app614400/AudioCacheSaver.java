/*
 * Saves one audio cache map, looked up by the file name in the start intent, as a background
 * IntentService. It reports the result to in-process listeners through LocalBroadcastManager as
 * SAVED, CANCELLED or ERROR, each broadcast carrying the start intent's extras. onStartCommand
 * runs on the main thread for every start: on Android O and later it posts a low-importance
 * notification and enters the foreground, and a CANCEL action trips the running save's flag and
 * stops the service. onHandleIntent handles queued intents one at a time on the worker thread, so
 * the volatile cacheTask field is the only link between a cancel request and the save in progress.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    /**
     * Written by the worker thread before each save and read by the main thread in onStartCommand
     * and onDestroy; volatile so the main thread sees the flag the worker just stored.
     */
    private volatile Cancelable cacheTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The channel and notification ids match those in AudioCacheUpdater, so both services post
     * into the same channel and share one notification id.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * True only while startForeground is in effect, so the stops in onHandleIntent and onDestroy
     * run only when there is something to stop.
     */
    private boolean foreground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating a channel whose id already exists does not
        // add a second one, so running this on every onCreate is harmless.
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
        // Trips the flag of a save still running on the worker thread when the service is
        // destroyed.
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
        // The map is looked up before the filename is checked, so findCacheMap may be passed null
        // or an empty string.
        final String filename = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.FILENAME");
        final AudioCacheMap audioCacheMap = AudioCacheService.findCacheMap(filename);

        // Set once a cancelled or saved broadcast went out; otherwise an error is reported
        boolean sent = false;

        // A null map, a null filename or an empty filename skips the save and falls through to the
        // ERROR broadcast below.
        if (audioCacheMap != null &&
                filename != null &&
                filename.length() > 0) {
            // The worker keeps its own reference, since onDestroy clears the field while a save
            // may still run.
            final Cancelable saveTask = new CancelFlag();
            cacheTask = saveTask;
            try {
                audioCacheMap.save(this, filename, saveTask);

                // The flag is checked after save returns; if it was tripped during the save,
                // CANCELLED is sent instead of SAVED.
                if (saveTask.isCancelled()) {
                    final Intent localIntent = new Intent();
                    localIntent.setAction("com.ixlerel.dev364091.app614400.AudioCacheSaver.broadcast.CANCELLED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) localIntent.putExtras(intent.getExtras());
                    localBroadcastManager.sendBroadcast(localIntent);
                } else {
                    final Intent localIntent = new Intent();
                    localIntent.setAction("com.ixlerel.dev364091.app614400.AudioCacheSaver.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) localIntent.putExtras(intent.getExtras());
                    localBroadcastManager.sendBroadcast(localIntent);
                }

                sent = true;
            } catch (IOException e) {
                // An IOException leaves sent false, so listeners get ERROR.
                e.printStackTrace();
            }
        }

        if (!sent) {
            final Intent localIntent = new Intent();
            localIntent.setAction("com.ixlerel.dev364091.app614400.AudioCacheSaver.broadcast.ERROR");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) localIntent.putExtras(intent.getExtras());
            localBroadcastManager.sendBroadcast(localIntent);
        }

        // Leaves the foreground after each handled intent, so the notification goes away once the
        // save ends.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips both the notification and the cancel check, but it is still passed
        // on to the superclass.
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
                // The cancel runs here on the main thread because the worker is busy with the
                // current save and would reach a queued CANCEL intent only after the save ends.
                if (action.equals("com.ixlerel.dev364091.app614400.AudioCacheSaver.action.CANCEL")) {
                    if (cacheTask != null) {
                        cacheTask.cancel();
                    }

                    stopForeground(true);
                    foreground = false;
                    // stopSelf without a start id stops the service even with intents still
                    // queued, after which onDestroy trips and clears cacheTask.
                    stopSelf();
                }
            }
        }
        // super.onStartCommand queues the intent for onHandleIntent, CANCEL intents included.
        return super.onStartCommand(intent,flags,startId);
    }
}
