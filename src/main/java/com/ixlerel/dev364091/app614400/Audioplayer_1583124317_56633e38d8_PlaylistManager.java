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

/**
 * Runs load, expand and save requests one at a time on a worker thread. Progress is written to
 * shared preferences so other components can read it through getStatus even when the service is
 * not running.
 */
public class Audioplayer_1583124317_56633e38d8_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager";

	private static final String ACTION_LOAD = "com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.ixlerel.dev364091.app614400.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra parameter that specifies the resource identifier of the String array
	 * that contains the file names of the tracks used when expanding a playlist.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev364091.app614400.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra parameter that specifies the resource identifier of the String array
	 * that contains the track titles used when expanding a playlist.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev364091.app614400.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra parameter that specifies the resource identifier of the String array
	 * that contains the track descriptions used when expanding a playlist.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev364091.app614400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra parameter that specifies the resource identifier of the String array
	 * that contains the track types used when expanding a playlist.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev364091.app614400.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Optional flag used when expanding a playlist.  If true, then the newly expanded
	 * playlist will be saved under the name specified in EXTRA_FILENAME.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev364091.app614400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extra parameter that specifies the maximum age of the playlist in milliseconds.
	 * Defaults to one day if not supplied; a value of 0 or less disables the age check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev364091.app614400.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast sent when a load, expand or save operation fails or is cancelled.
	 */
	private static final String BROADCAST_PLAYLIST_ERROR = "com.ixlerel.dev364091.app614400.Audioplayer_1583124317_56633e38d8.PlaylistManager.broadcast.ERROR";
	
	// When sending a broadcast for success or failure, these are the extras used to identify the playlist
	private static final String EXTRA_STATUS = "com.ixlerel.dev364091.app614400.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev364091.app614400.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Number of milliseconds in a day.
	 */
	private static final long DAY_MILLISECS = 24 * 60 * 60 * 1000;
	
	private LocalBroadcastManager broadcastManager;
	
	// This applies to loading and expanding a playlist
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Keep a copy of the playlist that was created most recently.
	private static Playlist currentPlaylist;

	public Audioplayer_1583124317_56633e38d8_PlaylistManager() {
		super("Audioplayer_1583124317_56633e38d8_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583124317_56633e38d8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off, so an explicit load always accepts the
		// saved playlist however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads from shared preferences the status of any playlist operation the last time
	 * PlaylistManager ran.  If there was none, returns PlaylistStatus.UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
                // valueOf throws if the stored text is not a PlaylistStatus constant, so renaming
                // a constant breaks reading a status saved under the old name.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		// The preferences name with a trailing dot is the prefix of this service's actions.
		return PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale or the read was cancelled. In each
	 * case except cancellation the status is set to explain the null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		// Populate playlist by loading saved playlist file
		try {
			// The time is taken before reading, so a slow read does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// Skip if reading was cancelled or failed
			if (!loader.isCancelled() && !loader.isFailed()) {
				// Example: saved 90,000,000 ms before now with the default one-day limit of
				// 86,400,000 ms gives an age over the limit, so the playlist is STALE.
				long playlistAge = now - loader.timestamp; 
				// A negative age also counts as stale
				if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
					// The playlist is too stale.
					playlist = null;
					this.setStatus(PlaylistStatus.STALE);
				}
				else {
					// Build the playlist from the data that was read.
					playlist = loader.createPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// Hand the loaded playlist to AudioService
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.isFailed()) {
				// The file holds no playlist.
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			playlist = null;
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			playlist = null;
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private volatile Playlist.PlaylistLoader loader;
	
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty file name is rejected together with null, so every write has a real target.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field, so a later cancel or onDestroy acts on the writer rather
		// than on an earlier reader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field and the stored value are updated together. onDestroy reads the field, while
		// other components read the stored value.
		this.saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(key, status.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows it.
				e.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops a read or build that is still in progress when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// If savePlaylist begins, let it run until it finishes.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra a playlist older than one day counts as stale.
				// createLoadIntent always passes 0, which turns the check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * DAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checks cancellation after the load returns, so a cancel that arrives during the
				// read reports CANCELLED_LOADING instead of a loaded or stale result.
				if (this.cancelled || (loader != null && loader.isCancelled())
						|| (builder != null && builder.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// If playlist is null at this point, an exception occurred or the playlist is simply too stale.
				// Send broadcast to interested components in this app
				Intent broadcastIntent = new Intent();
				if (playlist != null) {
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					// Include the file name
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					// Include the playlist ID
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// EXTRA_STATUS tells receivers why nothing loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works only from a playlist that an earlier load, expand or
				// setCurrentPlaylist stored in the static field.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				String originalPlaylistId = originalPlaylist.id;
				// These ids default to 0 when missing, and such a request ends in
				// ERROR_EXPANDING.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null file name is not caught here, but savePlaylist rejects it later with
				// ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist playlist = null;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
				else {
					// Load string arrays containing resources, descriptions, etc.
					// PlaylistBuilder will do the rest of the work.
					Resources resources = getResources();
					if (resources != null && filesResId != 0 && titlesResId != 0
							&& descriptionsResId != 0 && trackTypesResId != 0) {
						playlist = null;
						// The new builder keeps the original id and name, so the expanded playlist
						// takes over the original's identity.
						this.builder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
						if (builder != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Load metadata of playlist to be expanded to builder
							builder.artist = originalPlaylist.artist;
							builder.genre = originalPlaylist.genre;
							builder.album = originalPlaylist.album;
							builder.artwork = originalPlaylist.artwork;
							builder.ownerClassName = originalPlaylist.ownerClassName;
							playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked after build, so a cancel during addTracks is reported as
				// CANCELLED_EXPANDING even if a playlist was built.
				if (builder != null ? builder.isCancelled() : false) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
				// Report the result of the expansion.
				if (playlist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// Tell the AudioService that the playlist was expanded
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						// Send broadcast to interested components in this app
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before any save, so
						// savePlaylist and later ACTION_SAVE requests use it.
						currentPlaylist = playlist;
						// Load ID into intent.
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// savePlaylist sends its own broadcast when done.
						savePlaylist(playlist, filename);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, originalPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// A missing current playlist or file name is caught in savePlaylist, which then
				// sets ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	private volatile Playlist.PlaylistBuilder builder;

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * ACTION_CANCEL is handled here right away instead of waiting in the work queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never cleared, so later expand requests handled by this service
				// instance report cancelled. A load also reports cancelled once it has run.
				this.cancelled = true;
				// Cancel load and expansion operations
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or builder that is still
				// active.
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent ignores ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the error is sent, so setStatus must run before broadcastError
		// to report the right cause.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
}
