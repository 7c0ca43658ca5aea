/*
 * Runs playlist loading, expansion and saving as queued background requests and reports each
 * outcome through local broadcasts. Requests arrive as intents tagged with one of the action
 * strings; onHandleIntent handles them one at a time on the worker thread and loads a saved file,
 * adds tracks from resource arrays, or writes the current playlist. Every step records a
 * PlaylistStatus in private SharedPreferences, so the static helpers can read progress from any
 * context without a service instance. The current playlist lives in a static field so it outlives
 * the service, which stops once its queue is empty. A cancel intent is caught early in
 * onStartCommand on the main thread and stops the loader and builder.
 */
package com.ixlerel.dev364091.app614400;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583068743_3d27795cb7_PlaylistManager extends IntentService {
    /**
     * Both the action names and the broadcast names are built on this prefix, so a receiver can
     * match all of them by it.
     */
    private static final String ACTION_NAMESPACE = "com.ixlerel.dev364091.app614400.Audioplayer_1583068743_3d27795cb7.PlaylistManager.";
    public static final String ACTION_EXPAND = ACTION_NAMESPACE + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_NAMESPACE + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_NAMESPACE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_NAMESPACE + "action.CANCEL";
    public static final String BROADCAST_HEADER = ACTION_NAMESPACE + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_HEADER + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_HEADER + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_HEADER + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_HEADER + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_HEADER + "ERROR";
    private static final String EXTRA_NAMESPACE = "com.ixlerel.dev364091.app614400.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_NAMESPACE + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_NAMESPACE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_NAMESPACE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_NAMESPACE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAMESPACE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAMESPACE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE = EXTRA_NAMESPACE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAMESPACE + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_NAMESPACE + "STATUS";
    private static final String PREF_NAMESPACE = "com.ixlerel.dev364091.app614400.Audioplayer_1583068743_3d27795cb7.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist survives the service being destroyed between requests; it is replaced
     * only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts read their EXTRA_STATUS
     * from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1583068743_3d27795cb7_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1583068743_3d27795cb7_PlaylistManager.class.getSimpleName());
    }

    static public String getActionPrefix() {
        return ACTION_NAMESPACE;
    }

    static Intent createLoadIntent(Context playlistContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, playlistContext, Audioplayer_1583068743_3d27795cb7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a saved playlist however old it is.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist only when the file reads without failure or cancellation and is
     * young enough; in every other case it returns null, and the reason is left in status for the
     * caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so the time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: with maxAge 86,400,000 and a file saved one hour earlier, age is
                    // 3,600,000, so the playlist is FRESH; saved two days earlier it is STALE and
                    // null comes back. A timestamp in the future gives a negative age, which is
                    // STALE unless maxAge is non-positive.
                    long age = now - playlistLoader.timestamp;
                    // A non-positive max age accepts a saved playlist of any age
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation, so a cancelled load may already have been passed on.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    // The file holds no playlist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; a
                // missing file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status written by persistStatus, giving UNKNOWN when nothing has been stored yet.
     * A stored name that matches no enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAMESPACE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            String defaultValue = PlaylistStatus.UNKNOWN.name();
            String name = prefs.getString(PREF_KEY_STATUS, defaultValue);
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, not the instance field, so callers without a service
     * instance get the latest value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The field and the preference are updated together so broadcasts and the static getters
        // agree.
        persistStatus(PREF_KEY_STATUS, newStatus);
    }

    private void persistStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAMESPACE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Every caller sets the failing status just before calling, so EXTRA_STATUS tells receivers
     * which step failed and why; the filename and id extras are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Fails with ERROR_SAVING and an error broadcast when the playlist is null, the filename is
     * null or empty, or save throws IOException. On success the status goes SAVING, then SAVED,
     * and a saved broadcast follows.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean fileCreated = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                fileCreated = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // fileCreated stays false on every path that did not reach a successful save, so this
        // single block covers both bad input and I/O failure.
        if (!fileCreated) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so every broadcast sent later from onHandleIntent has a manager to use.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader's state is left alone; otherwise a running or
        // pending loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to one day: 24 × 3600 × 1000 =
                // 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 3600 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist activePlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority over the result: even a loaded playlist is then
                    // reported as CANCELLED_LOADING and not made current.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (activePlaylist != null) {
                        if (activePlaylist != null) {
                            // Playlist loaded. Make it the current playlist.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(activePlaylist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, activePlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // EXTRA_STATUS here is the reason set in loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String files[] = null, titles[] = null, descriptions[] = null, trackTypes[] = null;
                boolean saveAfterExpanding = false;
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                // Expansion builds on whatever playlist is current; with none, the request fails
                // at once with ERROR_EXPANDING.
                Playlist originalPlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                    // A missing resource id defaults to 0; such a request ends in
                    // ERROR_EXPANDING below.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion is only looked up when the filename is not the empty
                    // string. A null filename passes this test, and savePlaylist then ends in
                    // ERROR_SAVING.
                    if (!"".equals(filename)) saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null && filesResId != 0 && titlesResId != 0
                            && descriptionsResId != 0 && trackTypesResId != 0) {
                        // The new builder keeps the original id and name and copies its metadata
                        // below, so the expanded playlist replaces the original under the same id.
                        playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                        if (playlistExpander != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.artist = originalPlaylist.artist;
                            playlistExpander.genre = originalPlaylist.genre;
                            playlistExpander.album = originalPlaylist.album;
                            playlistExpander.artwork = originalPlaylist.artwork;
                            playlistExpander.ownerClassName = originalPlaylist.ownerClassName;
                            // The four arrays are passed in parallel; their lengths and matching
                            // are left to the builder.
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during building wins over any result that build produced.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // Playlist expanded. Make it the current playlist.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    // Runs only after the expanded playlist became current and its broadcast was
                    // sent, so a save failure adds an error broadcast after the success one.
                    if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current, which may be null; savePlaylist then reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect on the work in
     * progress rather than waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                // stopSelf ends the service, and its onDestroy then cancels any loader or builder
                // still running or pending.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
