/*
 * Shows a list of audio tracks and plays them through a bound audio service, while a bound cache
 * service keeps a download and play state for each track. The playlist is built straight from
 * resource arrays, or, when it can be expanded, comes from a playlist manager service that loads,
 * expands and saves it and replies with local broadcasts; the receivers here swap in the result
 * and hand it to the audio service. The fields playlist, audioService and audioCacheService are
 * shared by the UI handlers, the receivers, the service connections and a background sync task.
 * onCreate builds or requests the playlist, onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters, so every callback that touches a service
 * must cope with it being null.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the transport buttons, for row taps and for row context
 * menus; context-menu entries carry the action in their group id and the row position in their
 * item id.
 */
public class Audioplayer_1583068743_3d27795cb7 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One helper shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private static boolean firstRun = true;

    /**
     * Reconciles the cache service's per-track records with the files on disk and with what the
     * audio service is playing, off the UI thread, and redraws the list once if any record
     * changed. It is started each time the cache service connects and cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by the caller before execute(); the task reads the activity's playlist and service
         * fields directly from its background thread.
         */
        Audioplayer_1583068743_3d27795cb7 activity;

        @Override
        protected final void onCancelled() {

        }

        /**
         * Returns true when at least one cache record was changed, which tells onPostExecute to
         * redraw. Nothing is done unless both a playlist and the cache service exist. The loop
         * tests isCancelled() before each item, so a cancel from onStop stops it between tracks.
         */
        @Override
        protected final Boolean doInBackground(Object... objects) {
            boolean dataSetChanged = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Both preferences are read once per run, so a change takes effect on the next
                // sync rather than partway through the loop.
                final boolean cleanFilesAutomatically = CachePreferences.isCacheEnabled();
                final boolean downloadInBackground = CachePreferences.isBackgroundDownloadEnabled();
                // With the audio service bound, this branch applies the pinning rules and also
                // corrects play states; the else branch below applies only the pinning rules.
                if (activity.audioService != null) {
                    // When the service is on some other playlist, serviceItem is the empty item,
                    // so no track here matches it and every PLAYING or STREAMING record in this
                    // list is turned into STOPPED below.
                    boolean servicePlayingThisPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = servicePlayingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int x = 0; x < size && (isCancelled() == false); x++) {
                        AudioItem audioItem = activity.playlist.getItem(x);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean itemIsService = audioItem.isSameAs(serviceItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned record stays pinned only while the cache-enabled
                                // preference is on and its file still exists. Example: pinned,
                                // preference on, file gone, so the record is unpinned and the list
                                // is marked changed.
                                if (cacheItem.pinned) {
                                    if ((cleanFilesAutomatically
                                            && activity.isCachedFilePresent(cacheItem.fileName)) == false) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        dataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned record marked DOWNLOADED is pinned when the
                                    // preference is on and its file exists; otherwise it is reset
                                    // to NONE. Both outcomes count as a change.
                                    if (cleanFilesAutomatically
                                            && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                                // update download status
                                CacheItem.CacheState currentState = cacheItem.state;
                                // The state is taken from the record fetched before the pinning
                                // step. Queued tracks start downloading only when background
                                // download is enabled, and never for live streams or items that
                                // report they cannot be cached.
                                if (downloadInBackground && currentState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && audioItem.type.isLiveStream() == false) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING
                                        || currentState == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming is stale unless
                                    // the service plays this playlist and this is its current
                                    // track; stale records become STOPPED.
                                    if (servicePlayingThisPlaylist == false || itemIsService == false) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }
                            // The service's current track then gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // the record as set above.
                            if (servicePlayingThisPlaylist) {
                                if (itemIsService) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                            dataSetChanged = true;
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                            dataSetChanged = true;
                                        }
                                    } else {
                                        if (activity.audioService.isPaused()) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                            dataSetChanged = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service there is no play state to compare against, so only
                    // the pinning rules run.
                    int size = activity.playlist.size();
                    for (int x = 0; x < size && (isCancelled() == false); x++) {
                        AudioItem audioItem = activity.playlist.getItem(x);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if ((cleanFilesAutomatically
                                            && activity.isCachedFilePresent(cacheItem.fileName)) == false) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        dataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cleanFilesAutomatically
                                            && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return dataSetChanged;

        }

        /**
         * Runs on the UI thread; a cancelled run or one with no changes leaves the list untouched.
         */
        @Override
        protected final void onPostExecute(Boolean dataSetChanged) {
            if (isCancelled() == false && dataSetChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies, matching the filter registered in onStart. A loaded
     * or expanded playlist replaces the current one, and a failed load falls back to expanding
     * from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev364091.app614400.Audioplayer_1583068743_3d27795cb7.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, because it compares the service's playlist
                // with the old one: playback state carries over only when the service has no
                // playlist or holds this same playlist.
                final boolean restorePlaybackState =
                        audioService != null && (audioService.getPlaylist() == null
                                                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The current repeat and shuffle modes are read first and written onto the loaded
                // playlist, so modes stored with the playlist cannot override them.
                Playlist.RepeatMode originalRepeat = getRepeatMode();
                Playlist.ShuffleMode originalShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1583068743_3d27795cb7_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = originalRepeat;
                    playlist.shuffleMode = originalShuffle;
                    // Hands the new playlist to the audio service, keeping its current track,
                    // before the list is redrawn and the playlist written back.
                    setCurrentPlaylistFromManager(playlist);
                    refreshList();
                    savePlaylist();
                    // When playback state carries over, the service is pointed at the new playlist
                    // object with this screen's player type.
                    if (restorePlaybackState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_CACHE_PLAYER_TYPE_ID;
                    }
                }
            } else if ("com.ixlerel.dev364091.app614400.Audioplayer_1583068743_3d27795cb7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                               .equals(action)) {
                // Nothing stored could be loaded, so the playlist is rebuilt from the resource
                // arrays.
                startPlaylistExpand();
            } else if ("com.ixlerel.dev364091.app614400.Audioplayer_1583068743_3d27795cb7.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                               .equals(action)) {
                // Same steps as for a loaded playlist, except no save here: startPlaylistExpand
                // already sets SAVE_AFTER_EXPANDING in its request.
                final boolean restorePlaybackState =
                        audioService != null && (audioService.getPlaylist() == null
                                                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode originalRepeat = getRepeatMode();
                Playlist.ShuffleMode originalShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1583068743_3d27795cb7_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = originalRepeat;
                    playlist.shuffleMode = originalShuffle;
                    setCurrentPlaylistFromManager(playlist);
                    refreshList();
                    if (restorePlaybackState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_CACHE_PLAYER_TYPE_ID;
                    }
                }
                // Expansion is over in either case, so the refresh progress stops even when no
                // playlist came back.
                hideRefreshAction();
            } else if ("com.ixlerel.dev364091.app614400.Audioplayer_1583068743_3d27795cb7.PlaylistManager.broadcast.PLAYLIST_SAVED"
                               .equals(action)) {
            } else if ("com.ixlerel.dev364091.app614400.Audioplayer_1583068743_3d27795cb7.PlaylistManager.broadcast.ERROR"
                               .equals(action)) {
                // The status extra holds the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other string.
                final String status =
                        intent.getStringExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Only an expansion error needs UI work, stopping the refresh progress; other
                    // statuses are ignored.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions; neither branch
     * takes any action.
     */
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
     * Follows the audio service's broadcasts for list state, seek position and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ignore broadcasts while the service plays another playlist
            if (isServicePlayingThisPlaylist() == false) {
                return;
            }
            // A state change can move the highlighted row, so the whole list is redrawn.
            if ("com.ixlerel.dev364091.app614400.broadcast.STATE_CHANGED".equals(action)) {
                String serviceState =
                        intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.STATE");
                int playerType =
                        intent.getIntExtra("com.ixlerel.dev364091.app614400.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev364091.app614400.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar is attached; the time text view is
                // looked up on first use and kept.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(
                            "com.ixlerel.dev364091.app614400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    if (timeCurrentText == null) {
                        timeCurrentText =
                                (TextView) Audioplayer_1583068743_3d27795cb7.this.findViewById(R.id.time_current);
                    }
                    if (timeCurrentText != null) {
                        timeCurrentText.setText(timeString);
                    }
                }
            } else if ("com.ixlerel.dev364091.app614400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev364091.app614400.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev364091.app614400.broadcast.ERROR".equals(action)) {
                // Errors are shown as the status line, which setStatusText also keeps for saving
                // across recreation.
                final String errorMessage =
                        intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Default play mode; onStart replaces it with the stored preference each time the activity
     * starts.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Yields "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Builds the now-playing line: the title, then whichever of artist, album and year are present
     * in parentheses joined by commas, then the uri when the item asks for it. Example: title
     * Song, artist A, no album, year 1999 gives "Song (A, 1999)". An item without a title shows
     * its uri alone, and a null item leaves the track text empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String currentTrack = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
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
                    info += ")";

                    currentTrack = info;
                } else {
                    currentTrack = title;
                }

                // The uri is appended after a space only on the titled path; the untitled path
                // already shows the uri.
                if (item.shouldShowUri()) {
                    if (currentTrack.length() > 0) {
                        currentTrack += " ";
                    }
                    currentTrack += item.uri;
                }
            } else {
                String fileUri = item.uri;
                if (fileUri != null && fileUri.length() > 0) {
                    currentTrack = item.uri;
                }
            }
        }

        // The listening_to format is applied even when the track text is empty.
        return getString(R.string.listening_to, currentTrack);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1583068743_3d27795cb7_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Alternates the current-time text between visible and invisible on each tick. Example: with
     * timeVisible false the first tick hides the text and flips the flag to true, so the next tick
     * shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                if (timeVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /* package */ int trackInfoScrollY;
    /* package */ String trackInfoTitle;
    /* package */ String trackInfoAlbum;
    /* package */ String trackInfoArtist;
    /* package */ String trackInfoYear;
    /* package */ String trackInfoShoutcast;
    /* package */ String trackInfoDescription;
    /* package */ AudioItem pendingTrackItem;
    /* package */ PendingTask infoTask;
    /* package */ volatile String lastBadHtml;

    /**
     * True when the playlist comes through the manager service rather than straight from
     * resources; decides whether onStop saves it and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first row once both the service and the playlist are ready; consumed by
     * refreshList or the service connection.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity is being kept across a configuration change; onDestroy and
     * onUserLeaveHint then leave playback running. onPause clears it.
     */
    private boolean activityRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh item, or null while the menu is not built or has no refresh
     * entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the menu existed, so onCreateOptionsMenu
     * can apply it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /* package */ boolean showingTrackInfo;

    /**
     * The playlist shown in the list. After the audio service connects it may become the very
     * object the service holds, so changes made through it reach the service.
     */
    private Playlist playlist;

    private CacheSession cacheSession;

    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView trackTitleText;
    /**
     * Request code of a ringtone, notification or alarm action waiting on a permission step, or -1
     * when none; pendingPosition holds its row the same way.
     */
    private int pendingType = -1;

    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private String statusText;

    private View trackInfoView;

    /**
     * One toast is reused, so each new repeat-mode message replaces the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound is true between connect and disconnect; serviceBindRequested is true from
     * bindService until onStop unbinds, which keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gates for the context-menu entries and the share action; each entry is added and handled
     * only when its flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareVisible = false;
    /**
     * Phase of the blink toggle in blinkTimer.
     */
    private boolean timeVisible = false;

    /**
     * The running sync task, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the activity on the UI thread, so runnables posted to it run there; metadata
     * callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation seen in onCreate; onPause compares it with the current rotation to tell a rotation
     * restart from leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Row to play automatically, taken from the launching intent's AutoPlayTrack extra, or -1 for
     * none.
     */
    private int autoPlayTrack = -1;
    private int accentColor = -1;
    private int pendingPosition = -1;
    private int toolbarTitleColor;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int ACTION_REQUEST_WRITE_SETTINGS = 50;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Unwraps the service object from the reference the binder carries.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist without starting playback. A
                // service already on the same playlist keeps its own instance and the activity
                // adopts it, so both share one object and the list shows the service's current
                // track.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_CACHE_PLAYER_TYPE_ID;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = AUDIO_CACHE_PLAYER_TYPE_ID;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track asked for before the service was bound plays now; an explicit row wins
                // over autoPlayPending, and both requests are cleared once served.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, then the per-activity file name is passed
            // to mergeAndDelete.
            final String currentCacheFilename = "audio_cache.dat";
            audioCacheService.setCurrentFile(currentCacheFilename);
            audioCacheService.mergeAndDelete("Audioplayer_1583068743_3d27795cb7_cache.dat");
            // A fresh sync task starts on every connection, so the list reflects the cache as soon
            // as it is reachable.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1583068743_3d27795cb7.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The session is dropped when the cache service disconnects, since it belongs to that
            // connection.
            cacheSession = null;
        }
    };

    private boolean cacheServiceBound;
    private AudioService audioService;

    /**
     * Asks the manager service to write the current playlist to the playlist file. The playlist
     * itself travels through the manager's static holder, not the intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.ixlerel.dev364091.app614400.Audioplayer_1583068743_3d27795cb7.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1583068743_3d27795cb7_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.FILENAME",
                "Audioplayer_1583068743_3d27795cb7_playlist.json");

        // The holder is set before startService so the manager finds this playlist when it handles
        // SAVE.
        Audioplayer_1583068743_3d27795cb7_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Gives newPlaylist to the audio service while keeping the service on the track it plays. If
     * the service's playlist differs from the shown one and is not the same playlist as
     * newPlaylist, the service is left alone. Otherwise the service's index is kept when it still
     * points at the service's current item; else that item is looked up in newPlaylist. Example:
     * service index 3 holds a different item, the item is found at 5, so newPlaylist's current
     * index becomes 5. An index not found leaves newPlaylist's own index.
     */
    private void setCurrentPlaylistFromManager(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (servicePlaylist.matches(playlist) == false) {
                    if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || AudioItem.isSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()) == false) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // Looks the item up by object first, then by uri when the object is
                            // not in the new list.
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The resume position is copied whenever the service had a playlist, also when the
                // index search was skipped.
                newPlaylist.resumePosition = audioService.getResumePosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AUDIO_CACHE_PLAYER_TYPE_ID;
        }
    }

    /**
     * False for a missing cache service or a null or empty name; otherwise checks the cache
     * service's path for that name on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use, restores the saved
     * scroll row, then serves a pending autoplay request. Autoplay starts only if the service is
     * stopped, or is paused on another playlist, so a track in progress is not replaced.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    com.ixlerel.dev364091.app614400.R.layout.audio_list_row_audioplayer_1583068743_3d27795cb7);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean playIt = false;
            if (autoPlayTrack >= 0) {
                boolean servicePlayingOther =
                        playlist.isSamePlaylist(audioService.getPlaylist()) == false;

                // Example: service paused on this same playlist, so playIt stays false and the
                // paused track keeps its place.
                if (audioService.isStopped() || (audioService.isPaused() && servicePlayingOther)) {
                    playIt = true;
                }
                if (playIt) {
                    playTrack(autoPlayTrack);
                }

                // The row request is dropped even when it was not played, so it fires at most
                // once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean servicePlayingOther =
                        playlist.isSamePlaylist(audioService.getPlaylist()) == false;

                if (audioService.isStopped() || (audioService.isPaused() && servicePlayingOther)) {
                    playIt = true;
                }
                if (playIt) {
                    playTrack(0);
                }
            } else {
                // No request is pending, so autoPlayPending needs no reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. An empty manual
     * playlist carrying this screen's id and current modes goes into the manager's static holder
     * first, and the intent carries only resource ids and the file name. Refresh progress shows
     * until an EXPANDED or error broadcast arrives.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent(
                "com.ixlerel.dev364091.app614400.Audioplayer_1583068743_3d27795cb7.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1583068743_3d27795cb7_PlaylistManager.class);

        // The builder sets only id, mode and owner here; the tracks come from the resource ids
        // passed below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1583068743_3d27795cb7/playlist_1";
        builder.buildMode = Playlist.PlaylistBuildMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();

        Audioplayer_1583068743_3d27795cb7_PlaylistManager.setCurrentPlaylist(playlist);

        expandIntent.putExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1583068743_3d27795cb7_track_files);
        expandIntent.putExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1583068743_3d27795cb7_track_titles);
        expandIntent.putExtra(
                "com.ixlerel.dev364091.app614400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1583068743_3d27795cb7_track_descriptions);
        expandIntent.putExtra(
                "com.ixlerel.dev364091.app614400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1583068743_3d27795cb7_track_types);

        expandIntent.putExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.FILENAME",
                "Audioplayer_1583068743_3d27795cb7_playlist.json");

        expandIntent.putExtra(
                "com.ixlerel.dev364091.app614400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Asks the manager to read the stored playlist; maxAge is in milliseconds and passed through
     * as given. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent(
                "com.ixlerel.dev364091.app614400.Audioplayer_1583068743_3d27795cb7.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1583068743_3d27795cb7_PlaylistManager.class);
        final String filename = "Audioplayer_1583068743_3d27795cb7_playlist.json";
        loadIntent.putExtra("com.ixlerel.dev364091.app614400.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra(
                "com.ixlerel.dev364091.app614400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other row is played.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the row as its item id and the action as its group id, which
     * onContextItemSelected reads back. Nothing is added for an invalid position, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_RINGTONE_ITEM_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_NOTIFICATION_SOUND_ITEM_ID, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ALARM_SOUND_ITEM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE_ITEM_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Inflates the options menu and drops the share and refresh entries when not wanted. The
     * refresh item is kept in refreshMenuItem so the show and hide helpers can reach it, and a
     * progress request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any recorded request, so a later menu build does not start the progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Checks the repeat submenu entry for the current mode; an unknown mode leaves the off entry
     * as the one checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem repeatChildItem = repeatMenu.findItem(id);
                if (repeatChildItem != null) {
                    repeatChildItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE, and
     * shows the message when one is given. commit() writes synchronously, so getRepeatMode reads
     * the new value right afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // save change to prefs
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.ixlerel.dev364091.app614400.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                final String storageKey = "REPEAT_MODE";

                sharedPreferencesEditor.putString(storageKey, repeatMode.name());
                sharedPreferencesEditor.commit();
            }
        }

        // show a toast message
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Audioplayer_1583068743_3d27795cb7.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The stored preference wins. Playlist and service are consulted only when loadRepeatMode
     * returns null, which happens only when no preferences object comes back, since a missing key
     * reads as OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        // The result starts as SEQUENTIAL, and that is the value returned.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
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
     * A missing key yields OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.ixlerel.dev364091.app614400.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final String repeatModeStorageKey = "REPEAT_MODE";
            String repeatModeName =
                    sharedPreferences.getString(repeatModeStorageKey, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Sets up the list first, because refreshList needs recyclerView and layoutManager. Saved
     * state then restores the track-info fields, the status text and the refresh flags. The
     * playlist is then requested from the manager, built from resources at once, or, when a
     * manager job is already running, left to arrive by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1583068743_3d27795cb7_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an accent color not read yet.
        if (accentColor == -1) {
            accentColor = AppResources.getAccentColor(this);
        }

        boolean needsInfoUpdate = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info fetch was cut off by recreation, and it
            // makes the load below pass a max age of 0.
            if (pendingTrackItem != null) {
                needsInfoUpdate = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // The launching intent may name a row to play; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (Audioplayer_1583068743_3d27795cb7_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1583068743_3d27795cb7_track_types,
                    R.array.Audioplayer_1583068743_3d27795cb7_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Stored playlists up to 24 hours old are accepted: 24 x 60 x 60 x 1000 =
                // 86,400,000 ms. While track info is pending or shown, 0 is passed instead.
                startPlaylistLoad(needsInfoUpdate == false && showingTrackInfo == false
                                ? 24L * 60L * 60L * 1000L
                                : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audioplayer_1583068743_3d27795cb7/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1583068743_3d27795cb7_track_files,
                        R.array.Audioplayer_1583068743_3d27795cb7_track_titles,
                        R.array.Audioplayer_1583068743_3d27795cb7_track_descriptions,
                        R.array.Audioplayer_1583068743_3d27795cb7_track_types);
                resourceBuilder.buildMode = Playlist.PlaylistBuildMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        // a load or expand is already running
        else {
            // A recreated activity keeps its saved flags; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1583068743_3d27795cb7_track_types,
                        R.array.Audioplayer_1583068743_3d27795cb7_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audioplayer_1583068743_3d27795cb7_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Recorded for the rotation check in onPause.
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation, so onDestroy leaves playback running.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Key names here must match those read in onCreate exactly, LastBad7Html included.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog shows, so
        // onPrepareDialog can scroll back to it after recreation.
        if (showingTrackInfo == true && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist.
     */
    private boolean isServicePlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
        setContentView(com.ixlerel.dev364091.app614400.R.layout.audio_main);
    }
    /**
     * Before API 23 there is no separate write-settings grant to check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending action and row, then asks the user to open the system write-settings
     * screen for this package. OK opens it with request code 50 and onActivityResult continues
     * from there; Cancel or dismissal clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingType = requestCode;
        pendingPosition = position;
        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // show the system settings panel
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.ixlerel.dev364091.app614400"));
                                startActivityForResult(intent, ACTION_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(message, buttonClickListener, cancelListener);
    }
    /**
     * Second step for setting a track as a sound. Without storage permission it either requests it
     * directly or, when the system says a rationale should be shown, first shows a dialog whose OK
     * makes the request with pendingType as request code. With the permission already held, it
     * acts at once and clears the pending values.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingType = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            boolean requestAllowed = true;
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                requestAllowed = false;
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1583068743_3d27795cb7.this,
                                                new String[] {
                                                        "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        };
                showConfirmDialog(message, buttonClickListener, cancelListener);
            }
            // When the rationale dialog was shown, the request is left to its OK button.
            if (requestAllowed) {
                ActivityCompat.requestPermissions(
                        this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case RINGTONE:
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND:
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND:
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Returning from the write-settings screen with the grant given moves on to the storage step
     * for the stored row; without the grant the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTION_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings() == true) {
                    if (pendingType != -1 && pendingPosition != -1) {
                        requestStoragePermission(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type that was asked for, and the sound is set only when
        // the first result is a grant. Pending values are cleared for every code, including those
        // passed to the superclass.
        switch (requestCode) {
            case RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Builds the track-info dialog and the progress dialog shown while info is fetched. The info
     * view is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener okButtonClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Either closing path clears showingTrackInfo, so saved state no
                                // longer marks the dialog as shown and onPrepareDialog stops
                                // filling it.
                                showingTrackInfo = false;
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        };
                AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, okButtonClickListener)
                                .setOnCancelListener(cancelListener);
                dialog = dialogBuilder.create();
                break;
            case DIALOG_PROGRESS_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch, forgets the
                        // item and removes the dialog, so it is built afresh next time.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * A missing telephony manager counts as telephony present; only a phone type of NONE counts as
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String extStorage = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorage);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by its which argument.
     */
    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener buttonClickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        // build confirmation alert
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * True for a non-null url that is not the last url whose statistics page failed; a null url
     * gives false.
     */
    private boolean differsFromLastHtml(String streamUrl) {
        return (streamUrl != null && streamUrl.equals(lastBadHtml) == false);
    }

    /** Artist, album and year come from the track's tags, when given. */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata, final StreamInfo tags) {
        // Called from the fetch callbacks. It clears the task and pending item at once, then fills
        // the info fields and opens the dialog on the handler's thread. With metadata, the
        // stream's current song goes under the title after a blank line, and status, listener
        // counts and bitrate fill the station block; without tags, artist, album and year are
        // empty.
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_ID);
                    String shoutcast = "";
                    // StreamMetadata.empty() is compared by reference to mean no metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle =
                                (metadata.getSongTitle().length() > 0
                                        ? item.title + lineSep + lineSep + metadata.getSongTitle()
                                        : item.title);
                        shoutcast += getString(metadata.online != 0 ? R.string.metadata_status_online
                                                                    : R.string.metadata_status_offline);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /** Closes the progress dialog and says so when track info cannot be fetched. */
    private final Runnable trackInfoError = new Runnable() {
        @Override
        public void run() {
            removeDialog(DIALOG_PROGRESS_ID);
            Toast.makeText(Audioplayer_1583068743_3d27795cb7.this, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Keeps the text for onSaveInstanceState and shows it in the track title view, looked up again
     * when playTrack or onStop has cleared the cached view.
     */
    private void setStatusText(final String message) {
        statusText = message;

        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(message);
        }
    }

    /**
     * Shows the service position on the seek bar and the time text, then reschedules itself every
     * 1000 ms while the service plays; once playback stops the chain ends until it is posted
     * again. A position of -1 shows 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                final int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    if (timeCurrentText == null) {
                        timeCurrentText =
                                (TextView) Audioplayer_1583068743_3d27795cb7.this.findViewById(R.id.time_current);
                    }
                    if (timeCurrentText != null) {
                        timeCurrentText.setText(timeString);
                    }
                } else {
                    seekBar.setProgress(position);
                    String timeString = "0:00";
                    if (timeCurrentText == null) {
                        timeCurrentText =
                                (TextView) Audioplayer_1583068743_3d27795cb7.this.findViewById(R.id.time_current);
                    }
                    if (timeCurrentText != null) {
                        timeCurrentText.setText(timeString);
                    }
                }
                // The next tick is queued on the seek bar's own message queue.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000); // 1s
                }
            }
        }
    };

    /**
     * The item id is the row and the group id the action, as set when the context menu was built.
     * An item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled = false;
        if (position != -1) {
            int id = item.getGroupId();
            switch (id) {
                case MENU_RINGTONE_ITEM_ID:
                    if (ringtoneAllowed) {
                        // Setting a sound needs write-settings access first, then storage
                        // permission; each step stores the action and row so the next step can
                        // continue.
                        if (canWriteSettings() == true) {
                            requestStoragePermission(RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE, position);
                        }
                    }
                    break;
                case MENU_NOTIFICATION_SOUND_ITEM_ID:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case MENU_ALARM_SOUND_ITEM_ID:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND, position);
                        }
                    }
                    break;
                case MENU_SHARE_ITEM_ID:
                    if (shareAllowed) {
                        // Shares the row's now-playing text as plain text, falling back to the
                        // share title when that text is empty; a missing playlist or item shows an
                        // error toast instead.
                        String messageToSend = "";
                        int errorRes = -1;
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                messageToSend = buildNowPlayingText(audioItem);
                                if (messageToSend.length() == 0) {
                                    messageToSend = getString(R.string.listening_to,
                                            AppResources.getShareTitle(this, accentColor));
                                }
                            } else {
                                errorRes = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorRes = R.string.error_no_playlist;
                        }
                        if (errorRes != -1) {
                            Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                        } else {
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, messageToSend);
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Stores the row's item and shows the progress dialog; onPrepareDialog then starts
                // the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                    break;
                // Downloads a cacheable, non-live track and plays it afterwards. A play intent for
                // the audio service, with index, player type, playlist id, manager prefix, title
                // and a pending playlist-load intent, is wrapped in a PendingIntent and handed to
                // the cache service, or sent inside a DOWNLOAD intent when that service is not
                // bound.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()
                                && audioItem.type.isLiveStream() == false) {
                            // Each PendingIntent gets a new request code from IdGenerator, so it
                            // does not match and stand in for one made earlier for another track.
                            final int pendingIntentId = IdGenerator.next();
                            Playlist pendingPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent intentToPerform = new Intent(
                                    "com.ixlerel.dev364091.app614400.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intentToPerform.putExtra("com.ixlerel.dev364091.app614400.extra.TRACK_INDEX",
                                    position);
                            intentToPerform.putExtra("com.ixlerel.dev364091.app614400.extra.PLAYER_TYPE",
                                    AUDIO_CACHE_PLAYER_TYPE_ID);
                            if (pendingPlaylist != null) {
                                intentToPerform.putExtra("com.ixlerel.dev364091.app614400.extra.PLAYLIST_ID",
                                        pendingPlaylist.id);
                            }
                            intentToPerform.putExtra(
                                    "com.ixlerel.dev364091.app614400.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1583068743_3d27795cb7_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && trackTitle.isEmpty() == false) {
                                intentToPerform.putExtra(
                                        "com.ixlerel.dev364091.app614400.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audioplayer_1583068743_3d27795cb7_PlaylistManager
                                                        .createLoadIntent(this,
                                                                "Audioplayer_1583068743_3d27795cb7_playlist.json");
                            PendingIntent playlistLoadAction =
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0);
                            intentToPerform.putExtra(
                                    "com.ixlerel.dev364091.app614400.extra.PLAYLIST_LOAD_INTENT",
                                    playlistLoadAction);
                            PendingIntent pending =
                                    PendingIntent.getService(this, pendingIntentId, intentToPerform, 0);
                            if (pending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pending);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.ixlerel.dev364091.app614400.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.ixlerel.dev364091.app614400.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra(
                                            "com.ixlerel.dev364091.app614400.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra(
                                            "com.ixlerel.dev364091.app614400.extra.AUTOPLAY_INTENT",
                                            pending);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                             com.ixlerel.dev364091.app614400.R.string
                                                     .error_unable_to_start_audio_service,
                                             Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                // Starts a download without playing; an unbound cache service is started with
                // AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()
                                && audioItem.type.isLiveStream() == false) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.ixlerel.dev364091.app614400.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.ixlerel.dev364091.app614400.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra(
                                        "com.ixlerel.dev364091.app614400.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Deletes the row's cached copy through the bound service, or through a DELETE
                // intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.ixlerel.dev364091.app614400.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.ixlerel.dev364091.app614400.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Both groups play the row.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only on the row the service is on within this same
                    // playlist.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(position)) {
                        audioService.playerType = AUDIO_CACHE_PLAYER_TYPE_ID;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(position)) {
                        audioService.playerType = AUDIO_CACHE_PLAYER_TYPE_ID;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    // Resets the row's saved progress to 0, and when it is the service's current
                    // track also seeks the player to 0. The list is redrawn only when something
                    // changed.
                    if (audioService != null && playlist != null) {
                        boolean playlistChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = AUDIO_CACHE_PLAYER_TYPE_ID;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            playlistChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            playlistChanged = true;
                        }
                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly, without reaching
                    // handled = true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Marks the row current, then sends the service's play action with that index. Nothing is sent
     * when the adapter has no item at that row or the service is not bound. The cached title view
     * is dropped so setStatusText looks it up again, and a bind is made when none is active.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem nextAudioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            nextAudioItem = adapter.getItem(position);
        }
        if (nextAudioItem != null && audioService != null) {
            // The service receives this playlist object before the play intent, so the index
            // refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = AUDIO_CACHE_PLAYER_TYPE_ID;
            audioService.setAutoPlay(false);
            Intent launchIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            launchIntent.putExtra("com.ixlerel.dev364091.app614400.extra.TRACK_INDEX",
                    position);
            startService(launchIntent);
            trackTitleText = null;

            // The play intent doubles as the bind intent when no binding is active.
            if (serviceBound == false) {
                serviceBindRequested = true;
                bindService(launchIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for ringtones; each failure shows its own toast. On success SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot be set as sounds; the message names the sound type.
                    if (item.type.isLiveStream() == false) {
                        if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                         com.ixlerel.dev364091.app614400.R.string
                                                 .unable_to_set_ringtone_on_wifi,
                                         Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent setRingtoneIntent =
                                    new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra(
                                    "com.ixlerel.dev364091.app614400.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            setRingtoneIntent.putExtra(
                                    "com.ixlerel.dev364091.app614400.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra(
                                    "com.ixlerel.dev364091.app614400.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(setRingtoneIntent);
                        }
                    } else {
                        String soundName = soundTypeName(type);
                        if (soundName != null) {
                            String message = getString(
                                    com.ixlerel.dev364091.app614400.R.string
                                            .unable_to_set_live_stream,
                                    soundName);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    String message = getString(
                            com.ixlerel.dev364091.app614400.R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message =
                        getString(com.ixlerel.dev364091.app614400.R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundName = soundTypeName(type);
            if (soundName != null) {
                String message = getString(
                        com.ixlerel.dev364091.app614400.R.string.unable_to_set_no_external_storage,
                        soundName);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * For the info dialog, fills each section from the saved fields and hides any section whose
     * text is null or empty. For the progress dialog, starts fetching info for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtistInfo =
                            trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasArtistInfo) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbumInfo = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasAlbumInfo) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean hasYearInfo = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasYearInfo) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcastInfo =
                            trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (hasShoutcastInfo) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescriptionInfo =
                            trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (hasDescriptionInfo) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView sv =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The scroll is posted so it runs after the new text is laid out.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS_ID) {
            // Live streams fetch station metadata unless their url failed before, in which case
            // the dialog opens at once with empty metadata. Other tracks read tags from an asset
            // file or from the stream.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastHtml(item.uri)) {
                        pendingTrackItem = item;

                        StreamMetadataProvider callback = new StreamMetadataProvider() {
                            @Override
                            public void onStreamMetadata(StreamMetadata response) {
                                showTrackInfoDialog(item, response, null);
                            }

                            @Override
                            public void onMetadataError(String url, int reason) {
                                // A server without a statistics page, or whose page does not hold
                                // the values, is not asked again for this url.
                                if (reason == MetadataTask.REASON_NO_PAGE || reason == MetadataTask.REASON_BAD_HTML) {
                                    lastBadHtml = url;
                                }
                                // The error runnable is posted to the handler, which removes the
                                // progress dialog and shows the toast.
                                handler.post(trackInfoError);
                            }
                        };

                        MetadataTask task = new MetadataTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfoDialog(item, StreamMetadata.empty(), null);
                    }
                } else {
                    pendingTrackItem = item;

                    StreamInfoProvider callback = new StreamInfoProvider() {
                        @Override
                        public void onStreamInfo(StreamInfo info) {
                            showTrackInfoDialog(item, StreamMetadata.empty(), info);
                        }

                        @Override
                        public void onStreamInfoError() {
                            handler.post(trackInfoError);
                        }
                    };

                    boolean isAssetItem = item.isAsset();
                    if (isAssetItem) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String uri = item.uri;
                            String dir = playlist.folder;
                            // Asset paths join the playlist folder and the uri with a slash; a
                            // null or empty folder uses the uri alone. Example: folder sounds and
                            // uri a.mp3 give sounds/a.mp3.
                            String assetUri = uri;
                            if (dir != null && dir.equals("") == false) {
                                assetUri = dir + "/" + assetUri;
                            }

                            AssetFileDescriptor descriptor;
                            AssetManager assetManager = getAssets();
                            descriptor = assetManager.openFd(assetUri);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            // A file that cannot be opened still opens the info dialog, only
                            // without tags.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(item, StreamMetadata.empty(), null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Nothing to fetch, so the progress dialog is closed, posted because this runs
                // while the dialog is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play, pause and stop need the bound service. Previous and next go through
     * the service when it plays this playlist; otherwise they only move the local playlist's
     * current row and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AUDIO_CACHE_PLAYER_TYPE_ID;
                Intent launchIntent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    // getCurrentIndex can be -1 when nothing is selected.
                    trackIndex = playlist.getCurrentIndex();
                }
                launchIntent.putExtra("com.ixlerel.dev364091.app614400.extra.TRACK_INDEX",
                        trackIndex);
                launchIntent.putExtra("com.ixlerel.dev364091.app614400.extra.PLAYER_TYPE",
                        AUDIO_CACHE_PLAYER_TYPE_ID);
                startService(launchIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isServicePlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    // Only the local current row moves; no playback starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isServicePlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleModeOn = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleModeOff = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                }
                case ONE_TRACK:
                    String message2 = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message2);
                    break;
                case ALL_TRACKS: {
                    String message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String messageToSend = "";
                // With a track in the service, the text comes from the service's title, skipped
                // when it equals the no_track string, plus the uri when the item asks for it.
                // Otherwise the playlist's current row is used when one is set.
                if (audioService != null && audioService.hasTrack()) {
                    String serviceItemInfoText = "";
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && trackTitle.equals(getString(R.string.no_track)) == false) {
                        serviceItemInfoText = getString(R.string.listening_to, trackTitle);
                    }
                    // get info on current track
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.shouldShowUri()) {
                            if (serviceItemInfoText.length() > 0) {
                                serviceItemInfoText += " ";
                            }
                            serviceItemInfoText += currentItem.uri;
                        }
                    }
                    messageToSend = serviceItemInfoText;
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        messageToSend = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (messageToSend.length() == 0) {
                    // no meta data found -> post own text
                    messageToSend = getString(R.string.listening_to,
                            AppResources.getShareTitle(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageToSend);
                startActivity(sendIntent);
                handled = true;
                break;
            // The scroll row is saved before expanding, since refreshList restores it when the new
            // playlist arrives.
            case R.id.refresh: {
                saveScrollPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode1 = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            // Repeat entries count as handled only with a playlist; without one the superclass
            // gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Items not handled here go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback when the screen is left while playing, unless the display rotation changed
     * since onCreate, which marks a rotation restart. The list's scroll row is saved and
     * activityRetained reset.
     */
    @Override
    public void onPause() {
        super.onPause();

        boolean leavingActivity = false;
        // Only a playing service is stopped; while paused or stopped nothing is sent.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation) {
                    leavingActivity = true;
                }
            }
        }
        if (leavingActivity) {
            // The intent carries the service's stop action, so leaving the activity while playing
            // stops playback fully.
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
        saveScrollPosition();
        activityRetained = false;
    }
    /**
     * Stores the first fully visible row in this activity's preferences under listIndex; when no
     * row is fully visible, 0 is stored.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION) {
                idx = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", idx);
                    ed.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to 0 when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * For expandable playlists only: a manager status of EXPANDED starts a new expand, and SAVED
     * starts a load accepting data up to 24 hours old (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audioplayer_1583068743_3d27795cb7_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(final int titleTextColor, final int backgroundColor) {
        // A color of -1 is ignored.
        if (titleTextColor != -1) {
            this.toolbarTitleColor = titleTextColor;
        }
    }
    /**
     * Permission request codes and pendingType values for the three sound types;
     * onRequestPermissionsResult maps them to RingtoneManager types.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;

    private static final int ALARM_SOUND = 3;
    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_PROGRESS_ID = 3;

    private static final int DIALOG_TRACK_INFO_ID = 2;

    /**
     * Context-menu group ids tested in onContextItemSelected.
     */
    private static final int MENU_RINGTONE_ITEM_ID = 1;

    private static final int MENU_NOTIFICATION_SOUND_ITEM_ID = 2;
    private static final int MENU_ALARM_SOUND_ITEM_ID = 3;
    private static final int MENU_SHARE_ITEM_ID = 4;
    /**
     * Written to the audio service's playerType and sent as the PLAYER_TYPE extra wherever this
     * screen starts playback.
     */
    private static final int AUDIO_CACHE_PLAYER_TYPE_ID = 1;

    /**
     * Binds both services once per start, with serviceBindRequested as the guard, and registers
     * the three receivers with the local broadcast manager. Each receiver field is non-null only
     * while registered, so a second onStart without onStop does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reloaded from preferences on each start.
        playMode = PodcastPreferences.getDefaultPlayMode(Audioplayer_1583068743_3d27795cb7.this);

        if (serviceBound == false) {
            if (serviceBindRequested == false) {
                serviceBindRequested = true;
                // The audio connection binds through a START intent for SoundboardService carrying
                // the player type, and the cache service is bound in the same step.
                Intent startSoundboardServiceIntent =
                        new Intent("com.ixlerel.dev364091.app614400.soundboard.action.START",
                                null, Audioplayer_1583068743_3d27795cb7.this,
                                SoundboardService.class);

                startSoundboardServiceIntent.putExtra(
                        "com.ixlerel.dev364091.app614400.extra.PLAYER_TYPE",
                        AUDIO_CACHE_PLAYER_TYPE_ID);

                bindService(
                        startSoundboardServiceIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
        // Covers the audio service's state, text, position, track and error broadcasts; the
        // receiver drops them while the service plays another playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filterToBroadcastManager =
                    new IntentFilter("com.ixlerel.dev364091.app614400.broadcast.STATE_CHANGED");
            filterToBroadcastManager.addAction(
                    "com.ixlerel.dev364091.app614400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterToBroadcastManager.addAction(
                    "com.ixlerel.dev364091.app614400.broadcast.POSITION_CHANGED");
            filterToBroadcastManager.addAction(
                    "com.ixlerel.dev364091.app614400.broadcast.TRACK_CHANGED");
            filterToBroadcastManager.addAction(
                    "com.ixlerel.dev364091.app614400.broadcast.ERROR");
            filterToBroadcastManager.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filterToBroadcastManager);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filterToBroadcastManager =
                    new IntentFilter("com.ixlerel.dev364091.app614400.SetRingtoneService.RINGTONE_SET");
            filterToBroadcastManager.addAction(
                    "com.ixlerel.dev364091.app614400.SetRingtoneService.ERROR");
            filterToBroadcastManager.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filterToBroadcastManager);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filterToBroadcastManager = new IntentFilter(
                    "com.ixlerel.dev364091.app614400.Audioplayer_1583068743_3d27795cb7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterToBroadcastManager.addAction(
                    "com.ixlerel.dev364091.app614400.Audioplayer_1583068743_3d27795cb7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterToBroadcastManager.addAction(
                    "com.ixlerel.dev364091.app614400.Audioplayer_1583068743_3d27795cb7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterToBroadcastManager.addAction(
                    "com.ixlerel.dev364091.app614400.Audioplayer_1583068743_3d27795cb7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterToBroadcastManager.addAction(
                    "com.ixlerel.dev364091.app614400.Audioplayer_1583068743_3d27795cb7.PlaylistManager.broadcast.ERROR");
            filterToBroadcastManager.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filterToBroadcastManager);
            }
        }
    }

    /**
     * Stops playback unless the activity is kept for a configuration change, cancels any info
     * fetch, and drops the service reference before the superclass finishes.
     */
    @Override
    public void onDestroy() {
        if (audioService != null) {
            if (activityRetained == false) {
                if (audioService.isPlaying()) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, releases both bindings and all receivers, drops cached views and stops refresh
     * progress; onStart sets each of these up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable == false) {
        } else {
            boolean savingOrExpanding = Audioplayer_1583068743_3d27795cb7_PlaylistManager.isSavingOrExpanding(
                    Audioplayer_1583068743_3d27795cb7.this);
            if (savingOrExpanding == false) {
                // The manager receives the playlist through the static handoff in savePlaylist.
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // A cancelled task runs its empty onCancelled instead of onPostExecute, so the list is
            // not redrawn.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still on its way, or one whose service disconnected, is released too, so the next
        // onStart binds again.
        if (serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The cache binding is released only while connected.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // Views cleared here are looked up again on their next use.
        trackTitleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Leaving through a user action such as the Home key stops playback while it plays, unless the
     * activity is retained for a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (activityRetained == false) {
                if (audioService.isPlaying()) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
    }
}
