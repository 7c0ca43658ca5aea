/*
 * Shows one audio playlist and drives a bound playback service from its buttons, seek bar, list
 * rows and menus, while a bound cache service keeps per-track pin and play states. The playlist is
 * built from resource arrays or, when expandable, loaded, expanded and saved by the playlist
 * manager service, which answers through local broadcasts. onStart binds both services and
 * registers the receivers; onStop saves, cancels the cache sync and undoes them. Playback service
 * broadcasts update the controls only while that service plays this screen's playlist. Shuffle and
 * repeat modes live in shared preferences and are copied to both the local and the service
 * playlists.
 */
package com.ixlerel.dev364091.app614400;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audioplayer_1586397157_3523e616ae extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, which that
     * service sends after setSoundFromItem starts it; the handler reads the action and changes no
     * state of this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.ixlerel.dev364091.app614400.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev364091.app614400.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the playback service's local broadcasts onto the seek bar, time texts, title, play
     * and pause buttons and list icons. A broadcast is dropped whole unless the service's playlist
     * is this screen's playlist, so a service playing another screen's list never moves these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev364091.app614400.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent
                        .getStringExtra("com.ixlerel.dev364091.app614400.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev364091.app614400.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name outside PlayerState and
                // NullPointerException when the extra is missing, so a STATE_CHANGED sender must
                // always put a valid state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                    // A new track is starting: Preparing counts as playing for the buttons, so
                    // pause shows while it buffers, and the bar and elapsed time restart from
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateSeekBar sets the bar's max from the service's duration and starts
                        // the once-a-second progress poller.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // The elapsed time starts blinking through the BlinkTimer, which flips its
                    // visibility each interval until stopBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        // onStop clears the seekBar field, so it is looked up again before being
                        // reset to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Only set status as blank if we don't have an error
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows, because the row icons show which item is
                // playing, paused or stopped.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // This updates the icons which we're using to show audio service state.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev364091.app614400.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same unit as the bar's max, which updateSeekBar takes
                // from the service's duration, and TimeFormatter turns it into the elapsed text;
                // without a seek bar neither is updated.
                if (seekBar != null) {
                    final int seekPosition = intent
                            .getIntExtra("com.ixlerel.dev364091.app614400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlerel.dev364091.app614400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. Otherwise, while the service is stopped
                // and the shown title is not no_track, the title is blanked; in every other case
                // the new text is shown.
                String newText;
                final String newStatus = intent
                        .getStringExtra("com.ixlerel.dev364091.app614400.extra.NOW_PLAYING_TEXT");

                if (newStatus == null || newStatus.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    // Only set status as blank if we don't have an error
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    } else {
                        newText = newStatus;
                    }
                }

                setTrackTitle(newText);
            } else if (!"com.ixlerel.dev364091.app614400.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev364091.app614400.broadcast.ERROR".equals(action)) {
                final String errorMessage =
                        intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.ERROR_MESSAGE");

                // A missing message leaves the current title in place; a present one replaces it
                // and, through statusText, is kept from being overwritten by updateSeekBar.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist, reapply this screen's repeat and shuffle modes, hand it to the playback service
     * and redraw; LOADED also saves it and refreshes the seek bar, EXPANDED also drops the refresh
     * indicator. NOT_LOADED falls back to expanding, and an ERROR with status ERROR_EXPANDING
     * drops the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev364091.app614400.Audioplayer_1586397157_3523e616ae.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so the comparison uses the list the
                // service was last given; a service with no playlist at all also counts as playing
                // this one.
                boolean playingCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Read while playlist still points at the old list, so the loaded list inherits
                // the modes this screen was using rather than those stored with it.
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                final Playlist loadedPlaylist =
                        Audioplayer_1586397157_3523e616ae_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Carries the service's playing position into the new list and gives the
                    // service the new list.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the list back at once, now carrying the reapplied modes.
                    savePlaylist();

                    // Every place that hands a playlist to the service here also sets playerType
                    // to 0.
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    // A paused session of this list gets its blinking elapsed time back after the
                    // swap.
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.ixlerel.dev364091.app614400.Audioplayer_1586397157_3523e616ae.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so the tracks are built from the resource arrays
                // instead; that request ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.ixlerel.dev364091.app614400.Audioplayer_1586397157_3523e616ae.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                final Playlist loadedPlaylist =
                        Audioplayer_1586397157_3523e616ae_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Runs even when no playlist came back, so the refresh indicator does not stay on
                // after an expand.
                hideRefreshItem();
            } else if ("com.ixlerel.dev364091.app614400.Audioplayer_1586397157_3523e616ae.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String playlistStatus = intent.getStringExtra(
                        "com.ixlerel.dev364091.app614400.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws for a status outside PlaylistStatus; only ERROR_EXPANDING has
                    // an effect, and other failures leave the indicator as it is.
                    switch (PlaylistStatus.valueOf(playlistStatus)) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on disk,
     * the cache preferences and the playback service, and returns whether any entry changed so the
     * list redraws once on the UI thread. host must be set before execute; the worker thread reads
     * host's playlist and service fields directly.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audioplayer_1586397157_3523e616ae host;

        @Override
        protected Boolean doInBackground(Void... params) {
            // With no playlist or no bound cache service there is nothing to reconcile, and false
            // keeps the list from redrawing.
            if (host.playlist == null || host.audioCacheService == null) {
                return false;
            }
            boolean stateChanged = false;
            final boolean cacheEnabled = CachePreferences.isCacheEnabled();
            final boolean autoDownload = CachePreferences.isBackgroundDownloadEnabled();
            // With a connected playback service the pass also updates play states; without one
            // only pins and downloaded states are checked.
            if (host.audioService != null) {
                final boolean currentPlaylist = host.playlist.isSamePlaylist(host.audioService
                        .getPlaylist());
                // When the service plays another list, the empty item is compared instead of the
                // service's current item.
                final AudioItem audioServiceItem = currentPlaylist
                        ? host.audioService.getCurrentItem()
                        : AudioItem.empty();

                final int size = host.playlist.size();
                for (int i = 0; i < size; i++) {
                    // Checked before each item so onStop's cancel(true) ends the loop early; the
                    // partial result is still returned.
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item = host.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String uri = item.uri;
                    final boolean isCurrentItem = item.isSameAs(audioServiceItem);

                    if (host.audioCacheService.hasItem(uri)) {
                        final CacheItem cacheItem = host.audioCacheService.getItem(uri);
                        // A pinned entry stays pinned only while the cache preference is on
                        // and its file still exists on disk; otherwise the pin is dropped.
                        if (cacheItem.pinned) {
                            if (!cacheEnabled || !host.isFileCached(cacheItem.fileName)) {
                                host.audioCacheService.setItemPinned(uri, false);
                                stateChanged = true;
                            }
                        } else {
                            // A downloaded, unpinned entry is pinned when the cache is on and the
                            // file exists, and is reset to NONE otherwise, for example when the
                            // file was removed from disk.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && host.isFileCached(cacheItem.fileName)) {
                                    host.audioCacheService.setItemPinned(uri, true);
                                } else {
                                    host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                stateChanged = true;
                            }
                        }

                        // Queued entries start downloading only with background download on and
                        // only for cacheable, non-live items; entries still marked PLAYING or
                        // STREAMING go to STOPPED unless they are the service's current item on
                        // this list.
                        if (autoDownload && cacheItem.state == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                host.audioCacheService.startDownload(item.uri);
                            }
                        } else if ((cacheItem.state == CacheItem.CacheState.PLAYING
                                || cacheItem.state == CacheItem.CacheState.STREAMING)
                                && (!currentPlaylist || !isCurrentItem)) {
                            host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                            stateChanged = true;
                        }
                    }

                    // For the service's current item on this list, PLAYING or STREAMING follows
                    // isStreaming and PAUSED follows isPaused; a stopped service writes nothing.
                    // Unlike the checks above, this runs even when the cache has no entry for the
                    // uri yet.
                    if (currentPlaylist && isCurrentItem) {
                        if (host.audioService.isPlaying()) {
                            if (host.audioService.isStreaming()) {
                                host.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.STREAMING);
                            } else {
                                host.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.PLAYING);
                            }
                            stateChanged = true;
                        } else if (host.audioService.isPaused()) {
                            host.audioCacheService.setItemStatus(uri,
                                    CacheItem.CacheState.PAUSED);
                            stateChanged = true;
                        }
                    }
                }
            } else {
                // Same pin and downloaded checks as above, without any play-state updates.
                final int size = host.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item = host.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String uri = item.uri;

                    if (host.audioCacheService.hasItem(uri)) {
                        final CacheItem cacheItem = host.audioCacheService.getItem(uri);
                        if (cacheItem.pinned) {
                            if (!cacheEnabled || !host.isFileCached(cacheItem.fileName)) {
                                host.audioCacheService.setItemPinned(uri, false);
                                stateChanged = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && host.isFileCached(cacheItem.fileName)) {
                                    host.audioCacheService.setItemPinned(uri, true);
                                } else {
                                    host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                stateChanged = true;
                            }
                        }
                    }
                }
            }

            return stateChanged;
        }

        @Override
        protected void onPostExecute(Boolean stateChanged) {
            if (isCancelled()) {
                return;
            }

            // One notifyDataSetChanged for the whole pass, and only when something changed, so
            // rows redraw their cache icons.
            if (stateChanged) {
                if (host.recyclerView != null) {
                    final RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Group ids for the row context menu. Each entry's item id carries the playlist index, so
     * onContextItemSelected dispatches on the group and uses the item id as the track index.
     */
    private static final class ContextMenuGroups {
        static final int RINGTONE = 1;
        static final int NOTIFICATION = 2;
        static final int ALARM = 3;
        static final int SHARE = 4;
        static final int TRACK_INFO = 6;
        static final int DOWNLOAD_AND_PLAY = 11;
        static final int DOWNLOAD = 12;
        static final int CANCEL_DOWNLOAD = 13;
        static final int PLAY = 14;
        static final int RESUME = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int RESTART = 18;
        static final int DELETE = 19;
    }

    /**
     * The three sound request codes double as the sound choice: setSoundWithPermission and
     * onRequestPermissionsResult map 1, 2 and 3 to ringtone, notification and alarm. 50 tags the
     * return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_CODE_SETRINGTONE = 1;
    private static final int REQUEST_CODE_SETNOTIFICATION = 2;
    private static final int REQUEST_CODE_SETALARM = 3;
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Load, expand, save and the download-and-play load request all pass this same name to the
     * playlist manager.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1586397157_3523e616ae_playlist.json";

    private static boolean firstRun = true;

    /**
     * Shared by every instance; isParentReachable asks it with the material key.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Muted swatch color, painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept while the title view is gone and saved for
     * recreation; compared with no_track to tell the idle state from a real title or error
     * message.
     */
    private String statusText;

    /**
     * Set on connect and cleared only in onDestroy, so it can stay non-null after onStop unbinds;
     * code here checks isPlayingCurrentPlaylist or null, not serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop; bindPending is true
     * from the bindService call until onStop unbinds.
     */
    private boolean serviceBound = false;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created on each cache connection, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Inflated content of dialog 2, kept so onPrepareDialog can fill it each time the dialog is
     * shown.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, set before showDialog(2) and saved in onSaveInstanceState
     * so a recreated screen shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;

    /**
     * Item whose info is being fetched while dialog 3 is up. Callbacks compare their own item with
     * it by reference and drop their result once it has changed or been cleared, as after a
     * cancel.
     */
    AudioItem pendingItem;
    /**
     * The running info or metadata task, cancelled when dialog 3 is cancelled or the screen is
     * destroyed.
     */
    PendingTask pendingTask;

    /**
     * Stream url whose metadata page was missing or did not parse; an item with this url skips the
     * query and shows empty metadata. volatile makes a write from another thread visible to the UI
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable means the tracks go through the playlist manager; pendingAutoPlay asks
     * for track 0 once service and list are ready; configChanging is set when the instance is
     * retained for a configuration change and cleared in onPause.
     */
    private boolean playlistExpandable, pendingAutoPlay, configChanging;
    /**
     * refreshItem is the menu's refresh entry, present only when needRefresh; refreshing remembers
     * a request to show it made before the menu existed.
     */
    private MenuItem refreshItem;
    private boolean refreshing, needRefresh;
    boolean showingTrackInfo;

    /**
     * The list this screen shows. It may be swapped for the service's copy on connect or the
     * manager's copy on load, so no code should hold an old reference.
     */
    private Playlist playlist;

    private ImageButton playButton, pauseButton;
    private TextView totalTimeView, currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    private CacheSession pendingCache;

    int fallbackColor = -1;
    /**
     * Sound request and track index kept across the permission and settings round trips; -1 means
     * nothing pending, and every path that ends a request resets both.
     */
    private int permissionRequestCode = -1, permissionItemIndex = -1;

    /**
     * Refreshed from the podcast preferences in every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private Toast toast = null;
    /**
     * Both start as the same translucent white and are recomputed by applyThemeColors.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private boolean bindPending = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once
     * the service and the list are both ready, then reset to -1 by whichever of onServiceConnected
     * or refreshList runs that step.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for the playback service. On connect the screen adopts the service's
     * playlist when it is the same list, or hands its own list over when the service has none,
     * then plays any waiting auto-play track and redraws the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // A null from service.get() leaves audioService null, so the playlist syncing below is
            // skipped.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // Controls are refreshed first, so the title and buttons match the service before the
            // playlist work.
            updateSeekBar();

            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                // Sync audio service's playlist with our local playlist.
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty list of another screen keeps it; only the same
                // list or an empty or missing one is touched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // From here both sides share one Playlist object, so index, modes and state
                    // changed by either are seen by the other.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Update local playlist with the data from audio service.
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play waits for this callback when the list was ready before the service; an
                // explicit track index wins over pendingAutoPlay's track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Redrawn here since playlist may have been replaced above and getShuffleMode and
            // getRepeatMode can fall back to it.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last reference.
            serviceBound = false;
        }

    };

    private boolean cacheBound;
    /**
     * Binding callbacks for the cache service; connecting is what starts each cache sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            // These two calls return before the sync task is created, so the pass starts only
            // after they finish.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1586397157_3523e616ae_cache.dat");

            // The list's pins and play states are brought in line with the cache and the audio
            // service.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Audioplayer_1586397157_3523e616ae.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The pending cache session is dropped with the binding.
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * blinkVisible is the state the next blink run applies; each run flips it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * BlinkTimer runs this task on its handler; each run shows or hides the elapsed time view.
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
     * Polls the service once a second while it plays and moves the bar and elapsed text. It
     * reposts itself through the seek bar, so it stops on its own when playback stops or the
     * service or bar is gone. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control buttons by view id. Play, pause and stop act only with a
     * connected service; prev and next go to the service when it plays this list and otherwise
     * only move the local selection without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this screen's list before every play command, so pressing
                // play switches it over from any other list. The index sent is the list's current
                // index, or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.ixlerel.dev364091.app614400.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev364091.app614400.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
                return;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
                return;
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
                return;
            }
            // Without the service on this list only the highlighted row moves; playback stays
            // where it is.
            if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL goes
            // back to SEQUENTIAL, and each change shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1586397157_3523e616ae_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A muted color of -1 means none was found and leaves the controls' background alone; the
     * vibrant color, -1 included, goes to applyThemeColors, which treats -1 as use the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout musicControlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the controls and list, restores track info and status state saved by
     * onSaveInstanceState, and starts obtaining the playlist: straight from resources, by a load
     * request to the manager, or by waiting for a load or expand already under way. Services are
     * bound later in onStart, so service-dependent steps finish in onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1586397157_3523e616ae_activity_title);

        ViewStub musicControlsStub =
                (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root's id, music_controls, so the later
            // lookup of R.id.music_controls still finds the controls.
            musicControlsStub.setInflatedId(View.NO_ID);
            if ((musicControlsStub.inflate()) == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons are only wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Most methods call getAdapter on recyclerView without a null check, so the layout must
        // contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the track info dialog was open or an info fetch was under way before
        // recreation; it shortens the allowed saved-playlist age to 0 below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Managed dialogs are restored by the framework after recreation, and a restored
            // pendingItem lets onPrepareDialog start the fetch again for dialog 3.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once; updateSeekBar replaces it with no_track while the
            // service is not on this list.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refreshing is restored so onCreateOptionsMenu can show the refresh indicator once
            // the menu exists.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent thisIntent = getIntent();
        if (thisIntent != null) {
            autoPlayTrack = thisIntent.getIntExtra("AutoPlayTrack", -1);
            thisIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is idle this screen starts its own work; otherwise its in-flight load
        // or expand will broadcast a result, and only the flags and indicator are set up here.
        if (!Audioplayer_1586397157_3523e616ae_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audioplayer_1586397157_3523e616ae_track_types,
                    R.array.Audioplayer_1586397157_3523e616ae_track_files);
            if (playlistExpandable) {
                // A saved playlist up to one day old is reused. While track info is shown or
                // pending the maximum age is 0.
                final long maxCacheAgeMs =
                        !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
                // needRefresh keeps the refresh entry in the options menu for expandable lists.
                needRefresh = true;
                // The manager answers with a broadcast; PLAYLIST_NOT_LOADED makes the receiver
                // expand from resources instead.
                loadPlaylist(maxCacheAgeMs);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id must match the one used in expandPlaylist, since playlists are compared
                // through isSamePlaylist when deciding whether the service plays this screen's list.
                builder.id = "Audioplayer_1586397157_3523e616ae/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audioplayer_1586397157_3523e616ae_track_files,
                        R.array.Audioplayer_1586397157_3523e616ae_track_titles,
                        R.array.Audioplayer_1586397157_3523e616ae_track_descriptions,
                        R.array.Audioplayer_1586397157_3523e616ae_track_types);
                resourceBuilder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Creates the adapter, restores the saved scroll position and, when the service is
                // already connected, runs any waiting auto-play.
                refreshList();
            }
        } else {
            // After recreation the restored flags are kept; a fresh start asks the resources
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audioplayer_1586397157_3523e616ae_track_types,
                        R.array.Audioplayer_1586397157_3523e616ae_track_files);
                needRefresh = playlistExpandable;
            }
            boolean expanding = Audioplayer_1586397157_3523e616ae_PlaylistManager.isExpanding(this);
            // Only an expand under way shows the refresh indicator; a load under way does not.
            if (expanding) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take colors from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Managed dialog 2 is the track info dialog and 3 the indeterminate progress dialog shown
     * while track info is fetched. Both close paths of dialog 2 clear showingTrackInfo, so a later
     * recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == 2) {
            trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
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
        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling cancels the fetch and clears pendingItem, so a late callback no longer
            // matches and is dropped; removeDialog discards the managed instance so the next show
            // builds a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar or removed; refresh is kept only when needRefresh, and a
     * request made before the menu existed is carried out now that refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu: refresh re-expands the list after saving the scroll position, stop
     * and the mode entries drive the service and list, and share sends plain text about the
     * current track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            Audioplayer_1586397157_3523e616ae.this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the call also passes on to the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Text from the service is listening_to with the title, skipped when empty or
                // no_track, followed by the uri when the item allows it; a title T and uri u give
                // listening_to(T), a space, then u.
                String currentTrack = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        currentTrack =
                                getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShowUri()) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        currentTrack += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildTrackText returns text already wrapped in listening_to.
                    currentTrack = buildTrackText(playlist.getCurrentItem());
                }
                // When nothing could be described, the share text falls back to the share title.
                if (currentTrack.length() == 0) {
                    currentTrack =
                            getString(R.string.listening_to, AppResources.getShareTitle(this, fallbackColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(intent);

                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, current index and player state to this activity's own
     * preferences.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        configChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it copies the trackInfo fields into the
     * view, hiding heading, line and text of every empty field. For 3 it starts the fetch for
     * pendingItem: stream metadata for live streams, embedded tags for assets, remote stream info
     * otherwise; each result path closes dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // A dialog shown while no track info is wanted keeps whatever text it had.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0
                        ? getString(R.string.track_has_no_title)
                        : trackInfoTitle);
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // The saved offset is applied in a posted runnable so the scroll happens after
                    // the text is laid out; it is applied only when a description is shown.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem localItem = pendingItem;
            if (localItem == null) {
                // Without an item there is nothing to fetch, and a toast says so.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    Audioplayer_1586397157_3523e616ae.this,
                                    R.string.unable_get_track_information,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
            if (localItem.type.isLiveStream()) {
                // A url recorded in lastBadHtml is not queried again; the dialog opens with empty
                // metadata instead.
                if (differsFromLastHtml(localItem.uri)) {
                    pendingItem = localItem;
                    StreamMetadataProvider metadataProvider = new StreamMetadataProvider() {
                        @Override
                        public void onStreamMetadata(StreamMetadata metadata) {
                            // Reference comparison drops results for an item that was cancelled or
                            // replaced since the task started.
                            if (localItem != pendingItem) {
                                return;
                            }
                            showTrackInfo(localItem, metadata);
                        }

                        @Override
                        public void onMetadataError(String url, int reason) {
                            // Only a stream without a statistics page or with one that does not
                            // parse is kept as lastBadHtml and not queried again. Other
                            // errors leave lastBadHtml as it was.
                            if (reason == MetadataTask.REASON_NO_PAGE || reason == MetadataTask.REASON_BAD_HTML) {
                                lastBadHtml = url;
                            }
                            if (localItem != pendingItem) {
                                return;
                            }
                            showTrackInfoError();
                        }
                    };
                    MetadataTask metadataTask = new MetadataTask(metadataProvider);
                    pendingTask = metadataTask;
                    metadataTask.execute(new String[]{localItem.uri});
                    return;
                }

                showTrackInfo(localItem, StreamMetadata.empty());
                return;
            }
            pendingItem = localItem;
            final StreamInfoProvider infoProvider = new StreamInfoProvider() {
                @Override
                public void onStreamInfo(final StreamInfo info) {
                    if (localItem != pendingItem) {
                        return;
                    }
                    // Cleared before posting, so a second callback from the same task no longer
                    // matches and is dropped.
                    pendingTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);

                                // Title and description come from the list item, artist, album and
                                // year from the fetched tags or blank when none came back;
                                // non-live items have no Shoutcast lines.
                                trackInfoTitle = localItem.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = localItem.description;

                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }

                @Override
                public void onStreamInfoError() {
                    if (localItem != pendingItem) {
                        return;
                    }
                    showTrackInfoError();
                }
            };
            // Assets are opened through the app's asset manager and read from a file descriptor;
            // other items are queried by their uri.
            if (localItem.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(infoProvider);
                pendingTask = assetInfoTask;
                try {
                    String fileSpec;
                    String fullName = localItem.uri;
                    // Before the expandable list is back (a dialog restored after a rotation),
                    // the folder is the one that the list's id names.
                    String folder = playlist != null ? playlist.folder
                            : "Audioplayer_1586397157_3523e616ae";
                    // A folder music and uri a.mp3 open music/a.mp3; a null or empty folder opens
                    // the uri as given.
                    if (folder == null || "".equals(folder)) {
                        fileSpec = fullName;
                    } else {
                        fileSpec = folder + "/" + fullName;
                    }
                    assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileSpec)});
                } catch (IOException e) {
                    e.printStackTrace();

                    pendingTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        Audioplayer_1586397157_3523e616ae.this,
                                        getString(R.string.track_no_access, localItem.title),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            } else {
                StreamInfoTask streamInfoTask = new StreamInfoTask(infoProvider);
                pendingTask = streamInfoTask;
                streamInfoTask.execute(new String[]{localItem.uri});
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int itemId = currentMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int itemId;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request made by setSoundWithPermission: a grant sets the sound
     * for the stored index, a denial or empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SETRINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(
                            permissionItemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SETNOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(
                            permissionItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SETALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(
                            permissionItemIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared for every request code, those passed on to the superclass included.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Coming back from the background, an expandable list is refreshed through the manager: status
     * EXPANDED re-expands from resources, SAVED reloads a file up to one day old, and other
     * statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            final PlaylistStatus status =
                    Audioplayer_1586397157_3523e616ae_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The dialog's scroll offset is read only while it is shown;
     * otherwise the key is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services and registers the three local receivers, each guarded
     * so a repeated onStart does not bind or register twice. updateSeekBar then shows the idle
     * state until onServiceConnected refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // bindPending stops a second bind while the first is still connecting.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent("com.ixlerel.dev364091.app614400.audio.action.START", null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.ixlerel.dev364091.app614400.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service when it is not running; the intent carries the
            // START action and player type 0.
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev364091.app614400.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev364091.app614400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev364091.app614400.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev364091.app614400.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev364091.app614400.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ixlerel.dev364091.app614400.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev364091.app614400.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ixlerel.dev364091.app614400.Audioplayer_1586397157_3523e616ae.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev364091.app614400.Audioplayer_1586397157_3523e616ae.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev364091.app614400.Audioplayer_1586397157_3523e616ae.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev364091.app614400.Audioplayer_1586397157_3523e616ae.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev364091.app614400.Audioplayer_1586397157_3523e616ae.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart: an expandable list is saved unless the manager is already saving or
     * expanding, the sync task is cancelled, both services are unbound, all receivers unregistered
     * and the refresh indicator collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Audioplayer_1586397157_3523e616ae_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still on its way, or one whose service disconnected, is released too, so the next
        // onStart binds again.
        if (bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Both views are looked up again on next use, by setTrackTitle and updateSeekBar.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    public void onItemClick(int itemIndex) {
        // A negative index is ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row index and its group selects the action in
     * onContextItemSelected. Track info appears only for an existing item, and ringtone only when
     * hasTelephony is true; the other entries follow their enabled flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(ContextMenuGroups.TRACK_INFO, itemIndex, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(ContextMenuGroups.RINGTONE, itemIndex, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(ContextMenuGroups.NOTIFICATION, itemIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ContextMenuGroups.ALARM, itemIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(ContextMenuGroups.SHARE, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on group id, with the item id as the playlist index set in
     * onCreateItemContextMenu. An item id of -1 and unknown groups go to the superclass; every
     * known group returns true even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        final int group = item.getGroupId();

        Intent intent = null;

        switch (group) {
            case ContextMenuGroups.TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Set before showDialog(3) because onPrepareDialog reads it to start the
                        // fetch.
                        pendingItem = audioItem;
                        showDialog(3); // Track info
                    }
                }
                break;
            case ContextMenuGroups.RINGTONE:
                if (ringtoneEnabled) {
                    // Setting a sound needs the system write-settings grant first, then storage
                    // permission; without the grant the user is sent to the settings screen and
                    // onActivityResult continues.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SETRINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SETRINGTONE, itemId);
                    }
                }
                break;
            case ContextMenuGroups.NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SETNOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SETNOTIFICATION, itemId);
                    }
                }
                break;
            case ContextMenuGroups.ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SETALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SETALARM, itemId);
                    }
                }
                break;
            case ContextMenuGroups.SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String currentTrack = buildTrackText(audioItem);
                            if (currentTrack.length() == 0) {
                                currentTrack = getString(R.string.listening_to,
                                        AppResources.getShareTitle(this, fallbackColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Builds two pending intents, a play command naming this list's id and a playlist load
            // request for PLAYLIST_FILENAME, and hands the play intent to the cache service with
            // the download, directly or through a start command. Distinct request codes from
            // IdGenerator keep each PendingIntent separate, since intents that differ only in
            // extras would otherwise match an existing one.
            case ContextMenuGroups.DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlerel.dev364091.app614400.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev364091.app614400.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev364091.app614400.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.ixlerel.dev364091.app614400.extra.PLAYLIST_ID",
                                playlist.id);
                        playIntent.putExtra("com.ixlerel.dev364091.app614400.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1586397157_3523e616ae_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev364091.app614400.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1586397157_3523e616ae_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.ixlerel.dev364091.app614400.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent pendingPlay =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev364091.app614400.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev364091.app614400.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev364091.app614400.extra.AUTOPLAY_INTENT",
                                        pendingPlay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case ContextMenuGroups.DOWNLOAD:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the request goes through a start command
                        // carrying the uri, so it still works before the bind completes.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlerel.dev364091.app614400.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev364091.app614400.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case ContextMenuGroups.CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case ContextMenuGroups.PLAY:
            case ContextMenuGroups.RESUME:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current item of the list the service is
            // playing.
            case ContextMenuGroups.PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            Audioplayer_1586397157_3523e616ae.this,
                            audioService.getClass()));
                }
                break;
            case ContextMenuGroups.STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            Audioplayer_1586397157_3523e616ae.this,
                            audioService.getClass()));
                }
                break;
            // Restart rewinds the playing item with seekTo(0) and resets its stored progress; for
            // any other row only the stored progress is reset, which needs the cache service.
            case ContextMenuGroups.RESTART:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case ContextMenuGroups.DELETE:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlerel.dev364091.app614400.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Return from the system write-settings screen: with the grant, the stored sound request moves
     * on to the storage permission step; without it the stored request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds share text for one item: the title with artist, album and year in parentheses,
     * comma-separated, plus the uri when the item allows it; with no title only the uri is used.
     * Title T, artist A, no album and year Y give T (A, Y). The result always goes through
     * listening_to, so an empty item still yields that string with an empty argument.
     */
    private String buildTrackText(AudioItem audioItem) {
        String currentTrack = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String info = title + " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }

                    title = info + ")";
                }

                if (audioItem.shouldShowUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                currentTrack = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.uri;
                    currentTrack = title;
                }
            }
        }
        return getString(R.string.listening_to, currentTrack);
    }

    /**
     * Storage step of setting a sound: stores the request and index, then asks for storage write
     * permission, through a rationale dialog when the platform says one should be shown. With the
     * permission already held it calls setSoundFromItem at once and clears the stored request.
     */
    private void setSoundWithPermission(int requestCode, int itemId) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemId;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1586397157_3523e616ae.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_SETRINGTONE:
                    setSoundFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SETNOTIFICATION:
                    setSoundFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SETALARM:
                    setSoundFromItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME, allowing a saved file no older than the
     * given age; the answer arrives at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxCacheAgeMillis) {
        Intent loadIntent = new Intent(
                "com.ixlerel.dev364091.app614400.Audioplayer_1586397157_3523e616ae.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1586397157_3523e616ae_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadIntent.putExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxCacheAgeMillis);
        startService(loadIntent);
    }

    /**
     * Result path for live streams: clears the pending fetch at once, then on the handler closes
     * dialog 3, fills the dialog fields from the metadata and shows dialog 2. The empty metadata
     * instance is recognised by reference and shows only the item's title and description.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineBreak =
                                System.getProperty("line.separator");
                        // Item Radio with song Tune gives Radio, a blank line, then Tune; an empty
                        // song title leaves just Radio.
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? trackItem.title + lineBreak + lineBreak + metadata.getSongTitle()
                                : trackItem.title;

                        // One line each for online or offline status, current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(
                                metadata.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + lineBreak
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + lineBreak
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + lineBreak
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + lineBreak
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * The track info could not be read: the progress dialog closes with a toast, and the info
     * dialog is not opened.
     */
    private void showTrackInfoError() {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    Toast.makeText(Audioplayer_1586397157_3523e616ae.this,
                            R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * True for a non-null url other than lastBadHtml; a null url counts as bad and is never
     * queried.
     */
    private boolean differsFromLastHtml(String uriString) {
        return uriString != null && !uriString.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service and a non-empty file name whose path, as the service
     * builds it, exists on disk; the sync task calls it from its worker thread.
     */
    private boolean isFileCached(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Syncs audio service's playlist with the given local playlist,
    // keeping the currently playing track selected.
    private void syncServicePlaylist(Playlist localPlaylist) {
        if (audioService != null && localPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // Index work is skipped when the service's list matches the field playlist, and
                // the method returns without touching the service when its list is a different
                // list altogether.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(localPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the item being
                    // played; otherwise that item is searched in the new list, first as an item,
                    // then by uri. A service on index 3 playing the track now at index 5 of the
                    // loaded list gives 5.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1
                            || !AudioItem.isSame(
                            servicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        // Find the currently playing track in the loaded playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = localPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = localPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index still -1 leaves the list's selection unchanged.
                    if (localPlaylist.isValidIndex(newIndex)) {
                        localPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The local list takes the service's player state even when no index work was
                // needed.
                localPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no list or the same list, so it is given the new one; a
            // service on another list returned above.
            audioService.setPlaylist(localPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Registers with the playlist manager a list built only from this screen's id, build mode,
     * modes and owner, and asks the manager to fill it from the four resource arrays and save it
     * to PLAYLIST_FILENAME. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh
     * indicator stays on until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.ixlerel.dev364091.app614400.Audioplayer_1586397157_3523e616ae.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1586397157_3523e616ae_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1586397157_3523e616ae/playlist_2";
        builder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1586397157_3523e616ae_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1586397157_3523e616ae_track_files);
        expandIntent.putExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1586397157_3523e616ae_track_titles);
        expandIntent.putExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1586397157_3523e616ae_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1586397157_3523e616ae_track_types);
        expandIntent.putExtra(
                "com.ixlerel.dev364091.app614400.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandIntent.putExtra(
                "com.ixlerel.dev364091.app614400.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        showRefreshItem();
    }

    /**
     * Shows playlist in the list, creating the adapter on first use with this activity as
     * listener, then restores the saved scroll position and runs any waiting auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1586397157_3523e616ae));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is idle, or paused on a different
                // playlist, so a paused session of this playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The request is used up even when the service was busy and nothing started.
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Modes are kept under this preferences name, separate from the activity's own preferences
     * that hold the scroll position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.ixlerel.dev364091.app614400.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first; the list's mode, then the service's, then OFF are used
     * only when that read yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then list, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A missing key reads back as OFF; a stored name unknown to RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences appSettings = getAppPreferences();
        if (appSettings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(appSettings.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Stored under PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences appSettings = getAppPreferences();
        if (appSettings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(appSettings.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int positionToScroll = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(positionToScroll);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the list's player
     * state and current index; commit writes synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the local list, reshuffling it when turned on, then to the service's
     * list, saves it and updates the icon. Turning shuffle on copies the local order to the
     * service when the local list has as many items as the service's originalItems, or when
     * originalItems is null or empty; otherwise the service shuffles on its own. Twelve local
     * items against twelve originalItems copy; twelve against ten shuffle separately.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean syncList = playlist != null && playlist.items != null;
                if (syncList && servicePlaylist.originalItems != null
                        && servicePlaylist.originalItems.size() != 0) {
                    syncList = playlist.items.size() == servicePlaylist.originalItems.size();
                }
                if (syncList) {
                    servicePlaylist.items = new ArrayList<>(playlist.items);
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The mode goes to the service, the local list, the icon and the preferences in that order; a
     * null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * True when the service's playlist is the same list as this screen's; it gates every playback
     * broadcast, the prev and next routing and the pause button.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The runtime check exists from API 23; earlier versions return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * One toast is reused, so quick mode changes replace its text instead of queueing separate
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise refreshing records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * Collapses the action view when present and always drops a waiting request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by its button argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onYesNoListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onYesNoListener)
                .setNegativeButton(android.R.string.cancel, onYesNoListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Takes activeColor from the vibrant swatch, or from the toolbar theme when -1 is given, and
     * inactiveColor as the theme's accent for it, then tints play, pause, prev, next and both time
     * texts active and the shuffle and repeat indicators inactive. With -1 and no toolbar theme,
     * activeColor keeps its previous value and inactiveColor equals it.
     */
    private void applyThemeColors(int vibrantColor) {
        if (vibrantColor == -1) {
            int toolbarThemeResId = ThemeUtils
                    .getToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context toolbarContext =
                        ThemeUtils.getThemedContext(this, toolbarThemeResId);
                vibrantColor = ThemeUtils.getToolbarColor(toolbarContext);

                activeColor = vibrantColor;
            }
        } else {
            activeColor = vibrantColor;
        }
        inactiveColor = activeColor;

        int toolbarThemeResId = ThemeUtils
                .getToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context toolbarContext =
                    ThemeUtils.getThemedContext(this, toolbarThemeResId);
            inactiveColor =
                    ThemeUtils.getToolbarAccent(toolbarContext, activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Shuffle on keeps the current drawable with the active tint; sequential or any other mode
     * resets the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleModeView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeView != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleModeView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    Drawable shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleModeView.setImageDrawable(shuffleDrawable);
                    shuffleModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the repeat drawable inactive, ONE_TRACK the repeat-one drawable
     * active, and ALL_TRACKS the repeat drawable active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeView != null) {
            switch (repeatMode) {
                case OFF:
                    Drawable repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatModeView.setImageDrawable(repeatDrawable);
                    repeatModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    Drawable repeatOneDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatModeView.setImageDrawable(repeatOneDrawable);
                    repeatModeView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    Drawable repeatAllDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatModeView.setImageDrawable(repeatAllDrawable);
                    int colorPrimary =
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatModeView.setColorFilter(colorPrimary);
                    repeatModeView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable repeatDefaultDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatModeView.setImageDrawable(repeatDefaultDrawable);
                    repeatModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pause replaces play only when playing is true and the service is on this list; with both
     * views found, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean displayPauseButton = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The SAVE command carries only the file name, so the list is handed to the manager through
     * setCurrentPlaylist just before it.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.ixlerel.dev364091.app614400.Audioplayer_1586397157_3523e616ae.PlaylistManager.action.SAVE",
                null,
                Audioplayer_1586397157_3523e616ae.this,
                Audioplayer_1586397157_3523e616ae_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audioplayer_1586397157_3523e616ae_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Looked up on first use and kept; onStop does not clear this field, unlike the title view and
     * seek bar.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Posts the first blink run after the timer's interval; running keeps a second start from
     * scheduling a second chain.
     */
    private void startBlink() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.intervalMs);
                blinker.running = true;
            }
        }
    }

    /**
     * The time view is forced visible so it is not left hidden mid-blink; without a time view the
     * timer is left running.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the row, hands the service this list and sends a play command for that index.
     * Nothing is sent when the adapter has no item at the index or the service is not connected;
     * when not yet bound, the same play intent is also used to bind.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(itemIndex) : null;
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Audioplayer_1586397157_3523e616ae.this,
                    audioService.getClass());
            intent.putExtra("com.ixlerel.dev364091.app614400.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            // Dropped so setTrackTitle looks the title view up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Always yields audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the request, then asks the user to open the system screen that grants this app
     * write-settings access; onActivityResult continues under REQUEST_CODE_MANAGE_WRITE_SETTINGS.
     * Cancel, back or any other button clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemId;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens that settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse(
                                        "package:com.ixlerel.dev364091.app614400"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Final step of setting a sound: checks external storage, the index and the item, refuses live
     * streams and ringtones without telephony, and otherwise starts the ringtone service with the
     * item, the list's folder and the type; that service reports back by local broadcast.
     */
    private void setSoundFromItem(int itemId, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.ixlerel.dev364091.app614400.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    ringtoneIntent.putExtra("com.ixlerel.dev364091.app614400.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.ixlerel.dev364091.app614400.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText changes even when the view is missing, so the text outlives onStop and is saved
     * for recreation.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Brings bar, times, title, buttons and blink in line with the service. With no service or
     * another list everything shows the idle state and no_track. Otherwise the bar is enabled with
     * its max at the duration, the service's title replaces only an empty slot or no_track, and
     * the poller starts while playing. A new change listener is attached on every call.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // A real title already shown, such as an error message, is kept; only a missing
                // view, no text or no_track is replaced.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                // Each call while playing posts another poll, which then keeps reposting itself
                // every second.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Changes made from code, such as by the poller, are ignored; a user drag
                    // seeks the service only while it plays this list, and the elapsed text
                    // follows the drag.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Set correct state for Play/Pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

}
