/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a file through a PlaylistLoader,
 * rejects it if it is older than the allowed age, and stores the result as the static current
 * playlist. An EXPAND builds a new playlist from that current one plus tracks taken from four
 * string-array resources, and can then save it; a SAVE writes the current playlist to a file.
 * Status changes go to a field and to private SharedPreferences, which the static helpers read
 * from other components. A CANCEL intent is caught in onStartCommand, before it is queued, and
 * flags the running loader or builder.
 */
package com.ixlerel.dev364091.app614400;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586397157_3523e616ae_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.ixlerel.dev364091.app614400.Audioplayer_1586397157_3523e616ae";
    private static final String SERVICE_PACKAGE = PACKAGE + "." + "PlaylistManager";
    /**
     * Action names share this prefix, which getActionPrefix exposes; extras use the separate
     * prefix defined below.
     */
    private static final String ACTION_PREFIX = SERVICE_PACKAGE + ".";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Outcomes go out as local broadcasts with these actions, each with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.ixlerel.dev364091.app614400.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Mirrors the last value passed to setStatus; the same value is stored in SharedPreferences so
     * getStatus works without a reference to the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * assigns these on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it is shared by every instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist; EXPAND and SAVE both start from it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent; nothing here resets it, so later LOAD and EXPAND requests
     * handled by this same instance end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1586397157_3523e616ae_PlaylistManager() {
        super("Audioplayer_1586397157_3523e616ae_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586397157_3523e616ae_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        // loading a playlist file
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first, so isLoadingOrExpanding reports true for the whole load,
            // even when the filename turns out to be empty.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 86400000 ms, which is 24 hours; intents from
            // createLoadIntent always carry 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (TextUtils.isEmpty(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
            // Any cancel flag wins over a loaded result: the playlist is dropped, currentPlaylist
            // stays as it was, and an error broadcast is sent.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The not-loaded broadcast carries the status chosen in loadPlaylist, such as
            // NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell the reasons apart.
            if (loadedPlaylist == null) {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (loadedPlaylist != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The loaded playlist becomes the current one before receivers are told, so a
                // receiver that calls getCurrentPlaylist sees it.
                currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a playlist from an earlier LOAD or setCurrentPlaylist; with none,
            // control falls through to ERROR_EXPANDING with a null playlist id.
            final Playlist originalPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId = null;
            if (originalPlaylist != null) {
                playlistId = originalPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a missing (null) filename still passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    final Resources resources = getResources();
                    // Each resource id defaults to 0 when its extra is missing; such a request
                    // ends in ERROR_EXPANDING below.
                    if (resources != null && filesResId != 0 && titlesResId != 0
                            && descriptionsResId != 0 && trackTypesResId != 0) {
                        // The builder keeps the original id and name, and the other metadata is
                        // copied below, so the expanded playlist replaces the original under the
                        // same id.
                        expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.artist = originalPlaylist.artist;
                            expander.genre = originalPlaylist.genre;
                            expander.album = originalPlaylist.album;
                            expander.artwork = originalPlaylist.artwork;
                            expander.ownerClassName = originalPlaylist.ownerClassName;
                            // The four arrays are handed to addTracks together, in the order
                            // files, titles, descriptions, track types.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A CANCEL that arrived while the builder was running discards any result built so
                // far.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast goes out and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // The save runs within this same request, so its SAVED or ERROR_SAVING status
                    // replaces EXPANDED as the final stored status.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
            // no filename.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on every path except success, and leaves the reason in status: ERROR_LOADING,
     * STALE, NOT_FOUND, or, on a plain cancel, the unchanged LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        // Kept in the field rather than a local so that onStartCommand and onDestroy can cancel it
        // during load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long loadStartTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // The file holds no playlist.
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loadedPlaylist;
                }
                // The age is measured from when the load began. Example: start 10000, file
                // timestamp 4000 and maxAge 5000 give an age of 6000, which exceeds 5000, so the
                // file is STALE. A timestamp later than the start gives a negative age and is also
                // treated as stale.
                final long age = loadStartTime - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }
                loadedPlaylist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException nfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a missing playlist or a null or empty filename before any loader is made, so
        // nothing is written.
        if (playlist == null || TextUtils.isEmpty(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field; from here on, onDestroy leaves this loader alone because the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the kind of failure only from this status name; the filename and
        // playlist id are added only when they are non-null.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set before the preference write, so broadcasts built after this call carry
        // the new name.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sp =
                getSharedPreferences(SERVICE_PACKAGE, Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        final SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously, so getStatus in another component sees the new value as
        // soon as this returns.
        editor.commit();
    }

    /**
     * Reads the last stored status from preferences, so it still returns that status after the
     * service has stopped. Enum.valueOf throws IllegalArgumentException for a stored string that
     * is not a constant name, but saveStatus writes only names.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        final SharedPreferences sp =
                contextWrapper.getSharedPreferences(SERVICE_PACKAGE, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            return PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other components set the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1586397157_3523e616ae_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
