/*
 * Shows a list of audio tracks and lets the user play, cache, share, inspect, or set them as
 * ringtone, notification or alarm sounds. onCreate either builds the playlist straight from
 * resource arrays or asks the playlist manager service to load or expand it;
 * PlaylistManagerReceiver installs the result in `playlist` and passes it to the playback service.
 * onStart binds the playback and cache services and registers three local receivers, and onStop
 * undoes all of that. Set-as-sound requests go through the write-settings screen and the storage
 * permission, and requestCode and pendingTrackIndex carry the choice across each round trip. Track
 * info is fetched while progress dialog 3 is shown and then displayed in dialog 2, whose text
 * fields are kept in instance state.
 */
package com.ixlerel.dev364091.app614400;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerel.dev364091.app614400.CacheItem.CacheState;
import com.ixlerel.dev364091.app614400.Playlist.PlaylistBuildMode;
import com.ixlerel.dev364091.app614400.Playlist.RepeatMode;
import com.ixlerel.dev364091.app614400.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1583124317_56633e38d8 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Implementation

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Name of the cache file the cache service is switched to when it connects. The per-screen
     * LOCAL_CACHE_DATA_FILE is then merged into it and deleted, so cache records from both end up
     * in one file.
     */
    private final static String AUDIO_CACHE_DATA_FILE = "audio_cache.dat";
    private final static String LOCAL_CACHE_DATA_FILE = "Audioplayer_1583124317_56633e38d8_cache.dat";
    /**
     * File name sent as the FILENAME extra with every LOAD, SAVE and EXPAND request to the
     * playlist manager, so all three work on the same stored list.
     */
    private final static String PLAYLIST_DATA_FILE = "Audioplayer_1583124317_56633e38d8_playlist.json";
    /**
     * Id given to every playlist this screen builds, both from resources and as the seed list
     * handed over before an expand.
     */
    private final static String PLAYLIST_ID = "Audioplayer_1583124317_56633e38d8/playlist_0";
    /**
     * Request code for the system write-settings screen. onActivityResult matches it, and it must
     * stay apart from RING, NOTIFY and ALARM (1 to 3), which serve as runtime permission request
     * codes.
     */
    private final static int WRITE_SETTINGS_PERMISSION_REQ_CODE = 50;
    /**
     * Content view of track info dialog 2, set when that dialog is created. onPrepareDialog fills
     * its rows and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Stores the request and index in fields first so the rationale dialog and
     * onRequestPermissionsResult can finish the job later. Without the storage permission it
     * either shows a rationale dialog or asks the system directly, and returns. With the
     * permission it maps RING, NOTIFY or ALARM to a RingtoneManager type, calls setAsSound, and
     * clears both fields. Any other request value only clears them.
     */
    private void setSoundWithPermission(int request, int trackIndex) {
        requestCode = request;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field holds the same value as the request parameter because
                                // it was assigned on entry, so the permission result reaches the
                                // matching case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audioplayer_1583124317_56633e38d8.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative and any other button drop the pending request, so a
                                // later permission or settings result cannot act on an old track
                                // index.
                                requestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or a touch outside the dialog counts as a refusal and clears the
                        // pending request the same way.
                        requestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
                return;
            }
            // The request value doubles as the permission request code. onRequestPermissionsResult
            // switches on it to pick ringtone, notification or alarm, and it reads the index from
            // pendingTrackIndex.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    request
            );
            return;
        }
        switch (request) {
            case RING:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFY:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // This path has completed synchronously, so nothing is left pending.
        requestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sends a LOAD request to the playlist manager service with the shared file name and an age
     * limit in milliseconds. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver. onCreate passes DateUtils.DAY_IN_MILLIS (86,400,000
     * ms), or 0 when the activity is being rebuilt with track info showing.
     */
    private void startPlaylistLoad(long maxPlaylistAgeMillisecs) {
        Intent intent = new Intent("com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.action.LOAD", null, this,
                Audioplayer_1583124317_56633e38d8_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILE);
        intent.putExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillisecs);
        startService(intent);
    }

    /**
     * Background pass that brings the cache service's records in line with the playlist and the
     * playback state. It returns whether any record changed, and onPostExecute then redraws the
     * list. cacheConnection creates it, sets host, and executes it once the cache service is
     * connected. onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            // Both the playlist and the cache service are required. Without either, the task
            // reports no change.
            boolean changed = false;
            if (host.playlist != null && host.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isBackgroundDownloadEnabled();
                if (host.audioService != null) {
                    // Decides whether the playback service is playing this same list. When it is
                    // not, an empty item takes the place of the current one, and the play-state
                    // checks further down also require onThisPlaylist.
                    boolean onThisPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem current = onThisPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int n = host.playlist.size();
                    // The loop stops as soon as the task is cancelled. Null entries in the
                    // playlist are skipped.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean matchesCurrent = item.isSameAs(current);
                        if (host.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = host.cacheService.getItem(uri);
                            // A pinned record stays pinned only while caching is enabled, its file
                            // name is non-empty, and the file exists at the path the cache service
                            // gives. Otherwise it is unpinned.
                            if (cacheItem.pinned) {
                                boolean exists = cacheEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    host.cacheService.setItemPinned(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean exists = cacheEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (exists) {
                                    host.cacheService.setItemPinned(uri, true);
                                }
                                else {
                                    host.cacheService.setItemStatus(uri, CacheState.NONE);
                                }
                                changed = true;
                            }
                            // A queued record restarts its download only when background downloads
                            // are enabled and the item is cacheable and not a live stream. A
                            // record marked PLAYING or STREAMING that is not the service's current
                            // track on this list falls back to STOPPED.
                            CacheState state = cacheItem.state;
                            if (queueEnabled && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    host.cacheService.startDownload(item.uri);
                                }
                            }
                            else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                if (!onThisPlaylist || !matchesCurrent) {
                                    host.cacheService.setItemStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // This step runs whether or not the cache had a record for the item. It
                        // writes the service's live state for the current track: STREAMING or
                        // PLAYING while playing, chosen by isStreaming, and PAUSED while paused.
                        // Any other state leaves the record alone.
                        if (onThisPlaylist && matchesCurrent) {
                            if (host.audioService.isPlaying()) {
                                if (host.audioService.isStreaming()) {
                                    host.cacheService.setItemStatus(uri, CacheState.STREAMING);
                                } else {
                                    host.cacheService.setItemStatus(uri, CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (host.audioService.isPaused()) {
                                host.cacheService.setItemStatus(uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int n = host.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (host.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = host.cacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                boolean exists = cacheEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    host.cacheService.setItemPinned(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean exists = cacheEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (exists) {
                                    host.cacheService.setItemPinned(uri, true);
                                }
                                else {
                                    host.cacheService.setItemStatus(uri, CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed && host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The activity this task reads its playlist, services and list view from. It must be set
         * before execute, as cacheConnection does.
         */
        Audioplayer_1583124317_56633e38d8 host;
    }

    // Track Info

    /**
     * globals for completely recreating the dialog's content after orientation changes
     */
    int trackInfoScrollY;
    /**
     * These strings fill the rows of dialog 2 in onPrepareDialog and are saved and restored with
     * the instance state. A null or empty value hides its row, except the title, which falls back
     * to a placeholder text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Last error text shown in the title view. It is saved with the instance state and shown again
     * after recreation.
     */
    private String statusText;
    /**
     * Item whose info is being fetched. It is set when the info action is chosen and cleared when
     * the fetch ends or fails. It is kept as a Parcelable in the saved state, and onCreate treats
     * a restored value as track info showing.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch task currently running for dialog 3, or null. The cancel listener of dialog 3 and
     * onDestroy cancel it.
     */
    PendingTask trackInfoTask;
    /**
     * URL of the last stream whose statistics page was missing or unreadable. The metadata error
     * callback writes it, and differsFromLastHtml compares stream URLs against it so that stream
     * is not looked up again. It is volatile and kept in the saved state.
     */
    volatile String lastBadHtml;

    // End Track Info

    int accentColor = -1;

    /**
     * True when the resource arrays describe a list the playlist manager must expand. It decides
     * between loading and building in onCreate, whether onStop saves, and what onRestart does. It
     * is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once the service connects or the list is refreshed.
     * onCreate clears it, and both consumers clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause. While true,
     * onUserLeaveHint and onDestroy leave playback running.
     */
    private boolean retainingInstance;

    /**
     * These three values serve as context-menu group ids, runtime permission request codes, and
     * values of requestCode. They must differ from the other group ids handled in
     * onContextItemSelected (4, 6 and 11 to 19) and from WRITE_SETTINGS_PERMISSION_REQ_CODE.
     */
    public final static int RING = 1;
    public final static int NOTIFY = 2;
    public final static int ALARM = 3;

    private static boolean firstRun = true;
    /**
     * A set-as-sound request waiting for a permission or settings result: the sound kind (RING,
     * NOTIFY or ALARM) and the track index. -1 in either means nothing is waiting.
     */
    private int requestCode = -1;
    private int pendingTrackIndex = -1;

    // View Fields

    protected RecyclerView recyclerView;
    /**
     * Used by saveScrollPosition and restoreScrollPosition to keep the list's first visible row
     * across visits.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item. It is non-null only when the menu was built with needRefreshAction set.
     * Expanding its action view shows the refresh progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed.
     * onCreateOptionsMenu replays it, and it is kept in the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be open. The dialog's OK button and cancel clear
     * it, and it is kept in the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. When the playback service already holds a list with the same
     * content, this field takes the service's own instance so both share the current index.
     */
    private Playlist playlist;
    private CacheSession cacheSession;

    /**
     * View references found on demand. onStop drops seekBar and titleView, and the position code
     * looks up the time view again when it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Colour from the toolbar swatch. -1 from the callback leaves the earlier value in place.
     */
    private int toolbarColor;

    // Logic Fields

    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the context-menu entries and their handlers. An action whose flag is
     * false is neither offered nor carried out.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareVisible = false;
    /**
     * Visibility the blinker gives the time view on its next tick.
     */
    private boolean blinkVisible = false;

    /**
     * Handler on the thread that builds the activity. Fetch callbacks post dialog and toast work
     * to it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Screen rotation recorded in onCreate. onPause compares it with the current rotation to tell
     * a rotation apart from leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Track to play once the playlist and service are ready, taken from the AutoPlayTrack intent
     * extra. -1 means none, and it is cleared after one use.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * Default play mode, read again from preferences in each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * A single toast reused by setRepeatMode, so quick successive mode changes replace the text
     * instead of stacking toasts.
     */
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // BroadcastReceivers etc.

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Reconciles playlists when the playback service connects. A service with no list or an
        // empty one is given ours. A service with the same content keeps its instance, which we
        // adopt and also pass to the adapter. A service playing a different list is left alone.
        // After that, any pending autoplay runs: the requested track first, otherwise track 0.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // cast the IBinder and get ServiceBinder instance
            ServiceBinder b = (ServiceBinder) binder;
            // The service comes from a reference held by the binder. The null check below covers
            // the case where it is gone.
            audioService = (AudioService) b.service.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // Service has no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    // Service has playlist.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Services has same content playlist as ours
                        playlist = serviceList;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // playTrack gives the service this list before playing, so autoplay starts even
                // when the service held a different list.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. The audioService reference stays, and the other methods still
            // check it for null before use.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // The current cache file must be set before the merge so the local records go into it. The
        // sync task is started last because it reads cacheService, which is assigned first.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // cast the IBinder and get ServiceBinder instance
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.service.get();
            cacheBound = true;

            cacheService.setCurrentFile(AUDIO_CACHE_DATA_FILE);
            cacheService.mergeAndDelete(LOCAL_CACHE_DATA_FILE);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Audioplayer_1583124317_56633e38d8.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound keeps onStop from unbinding a connection that is already gone.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick shows or hides the time view and flips blinkVisible, so the view blinks at the
     * timer's rate. Nothing happens while the view is null.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handles results from the playlist manager. LOADED and EXPANDED install the manager's current
     * list with the stored repeat and shuffle modes, pass it to the service, and redraw. Only
     * LOADED saves the list here, because the expand request already asks the manager to save.
     * NOT_LOADED falls back to expanding from resources. An ERROR whose status is ERROR_EXPANDING
     * hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the old one. It is true only when a service exists and holds no list
                // or the same list as before.
                boolean restorePlaybackState = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the list through a static holder rather than the intent. When
                // the holder is null, the broadcast changes nothing.
                Playlist newPlaylist = Audioplayer_1583124317_56633e38d8_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Set play lists
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and resume position are carried over before the
                    // screen redraws.
                    updateServicePlaylist(playlist);
                    // Refresh
                    refreshList();
                    // Save
                    savePlaylist();
                    if (restorePlaybackState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The stored list could not be loaded, so the list is rebuilt from the resource
                // arrays. The refresh progress is shown until EXPANDED or ERROR arrives.
                expandPlaylist();
            } else if ("com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restorePlaybackState = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1583124317_56633e38d8_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Set play lists
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    // Refresh
                    refreshList();
                    if (restorePlaybackState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Hide refresh indicator
                hideRefreshAction();
            } else if ("com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action
            } else if ("com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Message extras
                String name = intent.getStringExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev364091.app614400.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev364091.app614400.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts from the playback service are ignored unless it is playing this screen's list.
     * STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time text, and ERROR
     * shows the message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServiceOnThisList()) return;

            if ("com.ixlerel.dev364091.app614400.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev364091.app614400.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.ixlerel.dev364091.app614400.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra gives 0. The same number sets the bar's progress and is
                    // formatted by TimeFormatter.
                    int position = intent.getIntExtra("com.ixlerel.dev364091.app614400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.ixlerel.dev364091.app614400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev364091.app614400.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev364091.app614400.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }

    /**
     * Polls the service for its position and updates the seek bar and time text. It posts itself
     * again after 1000 ms only while the service is playing, so polling stops on pause or stop. A
     * position of -1 sets the bar to -1 and the text to 0:00. It does nothing without a service or
     * seek bar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(progress));
                        }
                    } else {
                        seekBar.setProgress(progress);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // End BroadcastReceivers etc.

    // Accessors

    private static String getEventName() {
        // Lower-cases a fixed label and appends a suffix, giving soundboard_event.
        String cleanName = "Soundboard".toLowerCase();
        return cleanName + "_event";
    }

    // Builds the "listening to" text from the item's title, album, artist, year and file
    private String buildListeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                result = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // Album, Artist and/or Year
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (item.shouldShowUri()) {
                    if (result.length() > 0) result += " ";
                    result += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    // End Accessors

    // Basic View Logic

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager used in onStart and onStop to register and unregister the three
        // receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1583124317_56633e38d8_activity_title);

        // initialize the UI
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list view is found and set up before any playlist arrives, since refreshList and the
        // receivers need it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppResources.getAccentColor(this);
        }
        // The local flag also counts a restored pending fetch as showing track info, while the
        // field keeps only the saved value. If either is true, the load below asks for age 0
        // instead of one day.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // This key must match the one in onSaveInstanceState character for character, or the
            // value is lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved error text again in the title view.
            if (statusText != null) {
                showStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent. A valid value is played once the service and playlist
            // are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is busy loading or expanding, this screen waits for its broadcast
        // instead of starting another request.
        if (!Audioplayer_1583124317_56633e38d8_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is neither loading nor expanding the list.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1583124317_56633e38d8_track_types,
                    R.array.Audioplayer_1583124317_56633e38d8_track_files);
            // An expandable list is loaded from the stored file through the manager. A plain list
            // is built right here from four resource arrays in MANUAL mode, with the stored repeat
            // and shuffle modes.
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ?
                        DateUtils.DAY_IN_MILLIS : 0);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1583124317_56633e38d8_track_files,
                        R.array.Audioplayer_1583124317_56633e38d8_track_titles,
                        R.array.Audioplayer_1583124317_56633e38d8_track_descriptions,
                        R.array.Audioplayer_1583124317_56633e38d8_track_types);
                resourceBuilder.buildMode = PlaylistBuildMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start both flags are worked out from the resources. After recreation
                // the saved values restored above are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1583124317_56633e38d8_track_types,
                        R.array.Audioplayer_1583124317_56633e38d8_track_files);
            }
            // The manager is expanding already, so the refresh progress is shown until its
            // broadcast arrives.
            if (Audioplayer_1583124317_56633e38d8_PlaylistManager.isExpanding(this)) showRefreshAction();
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerHolder);

        // Rotation is recorded here for the check in onPause.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 is treated as no colour, and the previous value is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner load is repeated when the base class reports a delayed ad load.
        super.onDelayedAdLoad();
        LinearLayout bannerHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerHolder);
    }

    @Override
    public void onStart() {
        // Binds the playback and cache services once per start-stop cycle and registers the
        // playback, ringtone and playlist receivers. Each receiver is guarded by a null check so
        // it is never registered twice. onStop reverses every step.
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // PLAYER_TYPE 1 is the same player type this screen writes to audioService.playerType
            // everywhere else.
            Intent intent = new Intent("com.ixlerel.dev364091.app614400.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.ixlerel.dev364091.app614400.extra.PLAYER_TYPE", 1);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev364091.app614400.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev364091.app614400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev364091.app614400.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev364091.app614400.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev364091.app614400.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match the
            // filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent within this app's process.
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev364091.app614400.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev364091.app614400.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        // Runs for expandable lists only. An EXPANDED status triggers a new expand, and a SAVED
        // status triggers a reload limited to one day. Other statuses change nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audioplayer_1583124317_56633e38d8_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, Audioplayer_1583124317_56633e38d8.this,
                            audioService.getClass()));
                }
            }
        }

        // Records the first fully visible row so restoreScrollPosition can return to it.
        saveScrollPosition();

        // Ends the retain window that onRetainCustomNonConfigurationInstance opened.
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is not saved while the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audioplayer_1583124317_56633e38d8_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also clears the request flag so onStart binds again. A bind still on its way,
        // or one whose service disconnected, is released too.
        if (serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped views are found again on demand by showStatusText and the position code.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through Home or a similar user action stops playback, unless the activity is
        // only being recreated for a configuration change.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, Audioplayer_1583124317_56633e38d8.this,
                    audioService.getClass()));
        }
    }

    @Override
    public void onDestroy() {
        // Applies the same stop rule as onUserLeaveHint. It then cancels any track info fetch and
        // drops the service reference before the base class tears down.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, Audioplayer_1583124317_56633e38d8.this,
                    audioService.getClass()));
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart so the stop checks keep playback running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1583124317_56633e38d8_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached, as decided by the shared navigation helper for
        // the material style.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(com.ixlerel.dev364091.app614400.R.layout.audio_main);
    }

    // End Basic View Logic

    // Basic Logic

    private void restoreScrollPosition() {
        // Reads listIndex from this activity's private preferences and scrolls there. The default
        // is the first row.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example an empty list or no fully visible row, is saved as 0.
            // commit writes synchronously before onPause returns.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            pos = pos != RecyclerView.NO_POSITION ? pos : 0;
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file that setRepeatMode writes, defaulting to
     * OFF. valueOf throws for a stored name that is not a RepeatMode constant. It returns null
     * only when no preferences object is available.
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getSharedPreferences("com.ixlerel.dev364091.app614400.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            return RepeatMode.valueOf(name);
        }
        return null;
    }

    /**
     * The stored mode comes first. If none can be read, it falls back to the playlist's mode, then
     * the service's, then OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Yields SEQUENTIAL every time, because the variable starts non-null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private boolean isServiceOnThisList() {
        // True only when a service and a playlist both exist and the service holds the same
        // playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private boolean canWriteSettings() {
        // Before API 23 no special permission is needed to write system settings, so this returns
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending request like setSoundWithPermission does, then asks the user. OK opens
     * the system write-settings screen for this package, and onActivityResult retries once the
     * user comes back with the permission granted.
     */
    private void requestWriteSettingsPermission(int request, int trackIndex) {
        requestCode = request;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.ixlerel.dev364091.app614400"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQ_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        requestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager is treated as having telephony. PHONE_TYPE_NONE, as on a
        // Wi-Fi-only tablet, means no ringtone can be set.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // Setting a sound needs external storage in the mounted state. Any other state makes
        // setAsSound show a toast and stop.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the progress now if the menu item exists. Otherwise the request is remembered for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the remembered request as well, so a later menu rebuild does not show the progress
     * again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // End Basic Logic

    // AsyncTasks, Receivers etc.

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.action.SAVE", null, this,
                Audioplayer_1583124317_56633e38d8_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILE);
        Audioplayer_1583124317_56633e38d8_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with an empty list that carries this screen's id, modes and owner class.
     * It then passes the resource ids of the four arrays and the file name and asks for a save
     * after expanding. The outcome comes back as PLAYLIST_EXPANDED or ERROR, and the refresh
     * progress is shown until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1583124317_56633e38d8_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.buildMode = PlaylistBuildMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1583124317_56633e38d8_PlaylistManager.setCurrentPlaylist(builder.build());
        // Intent extras
        expandIntent.putExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1583124317_56633e38d8_track_files);
        expandIntent.putExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1583124317_56633e38d8_track_titles);
        expandIntent.putExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1583124317_56633e38d8_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1583124317_56633e38d8_track_types);
        expandIntent.putExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.FILENAME",
                PLAYLIST_DATA_FILE);
        expandIntent.putExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        Playlist audioServicePlaylist;
        if (audioService != null && newPlaylist != null) {
            if ((audioServicePlaylist = audioService.getPlaylist()) != null) {
                Playlist.ensureInitialized();
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Service holds a different playlist
                        return;
                    }
                    int audioServiceIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the item at that index is the
                    // one it reports as current.
                    if (audioServiceIndex == -1
                            || !AudioItem.isSame(audioServicePlaylist.getItem(audioServiceIndex),
                            audioService.getCurrentItem())) {
                        // Current index mismatch
                        AudioItem item = audioService.getCurrentItem();
                        audioServiceIndex = item != null ? newPlaylist.indexOf(item) : -1;
                        if (audioServiceIndex == -1 && item != null) {
                            audioServiceIndex = newPlaylist.indexOf(item.uri);
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(audioServiceIndex)) {
                        newPlaylist.setCurrentIndex(audioServiceIndex);
                    }
                }
                // The position is carried over so playback can resume where it was in the replaced
                // list.
                newPlaylist.resumePosition = audioService.getResumePosition();
            }
            // Always set
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo",
                pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int y = scrollView.getScrollY();
                trackInfoScrollY = y;
                outState.putInt("TrackInfoScrollY", y);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The playlist's current index changes first, even when nothing plays. Playback starts only
     * when the adapter has an item at that index and the service is known; the service then
     * receives this list and a play action with the index. An unbound service is bound again with
     * the same intent.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev364091.app614400.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropped so the title view is looked up again the next time status text is shown.
                titleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void showStatusText(String text) {

        // Stored before display so the text survives recreation even when no title view exists
        // yet.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // End AsyncTasks, Receivers etc.

    // Item Click Listener

    @Override
    public void onItemClick(final int index) {
        // A negative index from the adapter means no valid row and is ignored.
        if (index < 0) {
            // Invalid track
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // End Item Click Listener

    // Context Menu

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id carries the action and the item id carries the track index;
        // onContextItemSelected reads both. The ringtone entry also needs telephony, while
        // notification and alarm do not.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RING, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFY, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case RING:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(RING, index);
                        } else {
                            requestWriteSettingsPermission(RING, index);
                        }
                    }
                    break;
                case NOTIFY:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFY, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFY, index);
                        }
                    }
                    break;
                case ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM, index);
                        } else {
                            requestWriteSettingsPermission(ALARM, index);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(index);
                            if (audio != null) {
                                // The share text falls back to the app's share title only when the
                                // built text is empty.
                                String text = buildListeningText(audio);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppResources.getShareTitle(this, accentColor));
                                }
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                startActivity(shareIntent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            // Opens progress dialog 3. Its onPrepareDialog starts the fetch for
                            // pendingTrackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. Intents that differ
                            // only in extras would otherwise be treated as one and reuse the
                            // earlier extras.
                            int autoPlayRequestCode = IdGenerator.next();
                            Playlist currentList = playlist;
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.ixlerel.dev364091.app614400.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.ixlerel.dev364091.app614400.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.ixlerel.dev364091.app614400.extra.PLAYER_TYPE", 1);
                            if (currentList != null) {
                                autoPlayIntent.putExtra("com.ixlerel.dev364091.app614400.extra.PLAYLIST_ID", currentList.id);
                            }
                            autoPlayIntent.putExtra("com.ixlerel.dev364091.app614400.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1583124317_56633e38d8_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.ixlerel.dev364091.app614400.extra.TITLE", title);
                            }
                            // A load request travels inside the autoplay intent as its own
                            // PendingIntent, with a separate request code, alongside the playlist
                            // id and the manager's action prefix.
                            Intent loadPlaylistIntent = Audioplayer_1583124317_56633e38d8_PlaylistManager.createLoadIntent(this, PLAYLIST_DATA_FILE);
                            autoPlayIntent.putExtra("com.ixlerel.dev364091.app614400.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.ixlerel.dev364091.app614400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.ixlerel.dev364091.app614400.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlerel.dev364091.app614400.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.ixlerel.dev364091.app614400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev364091.app614400.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service, since there is no intent fallback
                    // for this action.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play this track
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause this track
                    if (audioService != null && playlist != null) {
                        // Pause, stop and reset only reach the service when it is playing this
                        // same list and the index is its current track.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    // Stop this track
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // Reset this track
                    if (audioService != null && playlist != null) {
                        boolean playlistChanged = false;
                        // For the track the service is on, playback seeks to 0 and the cached
                        // progress is zeroed. For any other track only the cached progress is
                        // zeroed, and only when the cache service is bound. The list is redrawn
                        // only when something was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            playlistChanged = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(index), 0);
                                playlistChanged = true;
                            }
                        }
                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Delete this item from the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlerel.dev364091.app614400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // End Context Menu

    // View Interface

    @Override
    public void onClick(View view) {
        // Pause and stop go to whatever the service is playing. Previous and next go to the
        // service when it plays this list; otherwise they move only the local list's current index
        // and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev364091.app614400.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev364091.app614400.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isServiceOnThisList()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServiceOnThisList()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL is passed as the reason for the step, as for a user-requested move.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    // End View Interface

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add share and refresh if needed
        MenuInflater menuInflater = getMenuInflater();
        // Share is removed unless shareVisible. Refresh stays only while needRefreshAction, and a
        // remembered progress request is replayed now that the item exists. When refresh is
        // removed, the reference is dropped so show and hide only touch the flag.
        menuInflater.inflate(com.ixlerel.dev364091.app614400.R.menu.soundboard_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(com.ixlerel.dev364091.app614400.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.ixlerel.dev364091.app614400.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.ixlerel.dev364091.app614400.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.ixlerel.dev364091.app614400.R.id.refresh);
            if (progressWhenReady) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.ixlerel.dev364091.app614400.R.id.refresh);
        }
        // Passes the inflater to the three-argument base method with false as its last argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Go to current track
            case com.ixlerel.dev364091.app614400.R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh list
            case com.ixlerel.dev364091.app614400.R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Stop
            case com.ixlerel.dev364091.app614400.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Shuffle: On
            case com.ixlerel.dev364091.app614400.R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }

            // Shuffle: Off
            case com.ixlerel.dev364091.app614400.R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }

            // Repeat: Off
            case com.ixlerel.dev364091.app614400.R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            // Repeat: Current
            case com.ixlerel.dev364091.app614400.R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            // Repeat: All
            case com.ixlerel.dev364091.app614400.R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            // Share
            case com.ixlerel.dev364091.app614400.R.id.share:
                // Prefers the service's track title, unless it equals the no_track text, and
                // appends the uri when the item allows it. Otherwise it uses the playlist's
                // current item, and as a last resort the app's share title.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShowUri()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppResources.getShareTitle(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check repeat mode
        MenuItem repeatItem = menu.findItem(com.ixlerel.dev364091.app614400.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int selectedItemId = com.ixlerel.dev364091.app614400.R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        selectedItemId = com.ixlerel.dev364091.app614400.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedItemId = com.ixlerel.dev364091.app614400.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = com.ixlerel.dev364091.app614400.R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(selectedItemId);
                if (selectedItem != null) selectedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings round trip is handled here. With access granted, the stored
        // request is retried, and it may still need the storage permission; without access the
        // request is dropped. The base class is always called.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQ_CODE) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.requestCode, pendingTrackIndex);
                }
            } else {
                this.requestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies the mode to the service and the playlist and stores it under REPEAT_MODE in the file
     * loadRepeatMode reads. A null or empty toast text skips the toast, as the menu path does.
     */
    private void setRepeatMode(RepeatMode value, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }
        SharedPreferences preferences = getSharedPreferences("com.ixlerel.dev364091.app614400.SoundBoardActivity",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences != null ? preferences.edit() : null;
        if (editor != null) {
            editor.putString("REPEAT_MODE", value.name());
            editor.commit();
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index with an item, not a live
     * stream, and telephony when a ringtone is wanted. Each failure shows its own toast. Example:
     * a notification sound on a phone without telephony passes, because the telephony check
     * applies to ringtones only. On success the work goes to SetRingtoneService with the item,
     * folder and type.
     */
    private void setAsSound(int index, int type) {

        if (isStorageMounted()) {
            Playlist thePlaylist = playlist;
            AudioItem audio = null;
            if (thePlaylist != null) {
                if (thePlaylist.isValidIndex(index)) {
                    audio = thePlaylist.getItem(index);
                }
                if (audio != null) {
                    if (!audio.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev364091.app614400.SetRingtoneService.AUDIO_ITEM", audio);
                            intent.putExtra("com.ixlerel.dev364091.app614400.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.ixlerel.dev364091.app614400.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            // No telephony.
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // No radio station streams
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * scroll position. A pending autoplay runs only if the service is stopped, or paused on a
     * different list. The request is consumed either way, so it never interrupts playback of this
     * list.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audioplayer_1583124317_56633e38d8));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RING: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFY: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.requestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = dlg;
                break;
            case 3:
                // Track info progress
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                View heading;
                ScrollView scroll;
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll happens after layout has measured the new text;
                            // scrolling earlier would be limited by the old content height.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Each showing of dialog 3 starts a fetch for the pending item, including one restored
            // after recreation. A live stream uses a metadata task unless its uri equals
            // lastBadHtml. An asset is read through a file descriptor from the app's assets; any
            // other uri goes to a stream info task. With no item, the dialog is removed and an
            // error toast is shown.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml skips the network lookup and shows
                    // the info with empty metadata.
                    if (differsFromLastHtml(item.uri)) {
                        // The item is stored again because the callbacks below clear it when they
                        // finish.
                        pendingTrackInfoItem = item;
                        final MetadataTask task = new MetadataTask(new StreamMetadataProvider() {
                            @Override
                            public void onStreamMetadata(@Nullable StreamMetadata metadata) {
                                trackInfoTask = null;
                                // showTrackInfo posts the dialog swap to uiHandler, so the
                                // callback may run on any thread.
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onMetadataError(String url, int reason) {
                                // A stream without a readable statistics page is not asked again.
                                if (reason == MetadataTask.REASON_NO_PAGE || reason == MetadataTask.REASON_BAD_HTML) lastBadHtml = url;
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audioplayer_1583124317_56633e38d8.this, R.string.error_failed_to_get_shoutcast_track_data, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        });
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    final StreamInfoProvider listener = new StreamInfoProvider() {
                        @Override
                        public void onStreamInfo(@Nullable StreamInfo info) {
                            // Clears the fetch state first, then removes the progress dialog
                            // through uiHandler.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            // The stored fields are set before the dialog is posted, so
                            // onPrepareDialog can fill the view from them. Title and description
                            // are the item's; the tags give artist, album and year.
                            trackInfoTitle = item.title;
                            trackInfoArtist = info.artist != null ? info.artist : "";
                            trackInfoAlbum = info.album != null ? info.album : "";
                            trackInfoYear = info.year != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onStreamInfoError() {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audioplayer_1583124317_56633e38d8.this, R.string.error_failed_to_get_audio_file_track_data, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        // The task is stored before openFd so the IOException branch can clear it
                        // again.
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String subFolder = playlist.folder;
                            // Example: folder sounds and file a.mp3 give sounds/a.mp3; a null or
                            // empty folder gives a.mp3.
                            String path = subFolder != null && !"".equals(subFolder) ? subFolder + "/" + filename : filename;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audioplayer_1583124317_56633e38d8.this, R.string.error_getting_or_reading_audio_file, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // No item to fetch, for example after the state was lost, so the progress dialog
                // is closed and an error toast is shown.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audioplayer_1583124317_56633e38d8.this, R.string.error_launching_with_no_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * True when the url is non-null and differs from lastBadHtml. A null url counts as not
     * differing.
     */
    private boolean differsFromLastHtml(String streamUrl) {
        return streamUrl != null && !streamUrl.equals(lastBadHtml);
    }

    /**
     * The same click listener serves OK and Cancel, and the button id tells them apart. The cancel
     * listener handles back and outside touches.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    private void setShuffleMode(ShuffleMode mode, String okMessage) {
        // Playback order stays sequential; the selected mode is not applied.
    }

    // Track Info

    private void showTrackInfo(final AudioItem item, @Nullable final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Real metadata adds the song title below the item title after a blank line, and builds a
     * status block: online or offline, current and unique listeners, peak, maximum and bitrate,
     * each on its own line. Without metadata, or with the empty instance, compared by reference,
     * only the item title is used. Artist, album and year are cleared in both cases.
     */
    private void setTrackInfo(AudioItem item, @Nullable StreamMetadata metadata) {
        String extra;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            extra = "";
            String line = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + line + line + metadata.getSongTitle() :
                    item.title;
            extra += getString(
                    metadata.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
            extra += line + getString(
                    R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) +
                    line + getString(
                            R.string.metadata_peak_listeners,
                            metadata.peakListeners) +
                    line + getString(
                            R.string.metadata_max_listeners,
                            metadata.maxListeners) +
                    line + getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            extra = "";
        }
        trackInfoShoutcast = extra;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // End Track Info
}
