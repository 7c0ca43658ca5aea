/*
 * Runs an Android service that keeps the index of cached audio items for one selected cache file
 * and hands the actual work to other services: FileDownloader fetches items, AudioCacheLoader and
 * AudioCacheSaver load and save cache files, and AudioCacheUpdater is sent downloads that finished
 * for a file that is not current. Requests go out as intents carrying a file name or key. Results
 * come back as local broadcasts, which four inner receivers handle by updating the current map and
 * re-announcing events under the service's own AudioCache actions. A static registry maps file
 * names to AudioCacheMap objects, so a map can be found by the name an intent carries. A count of
 * active downloads keeps the service in the foreground, and change and save timestamps decide when
 * the current map is written again.
 */
package com.ixlerel.dev364091.app614400;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheSession on top of one current AudioCacheMap. Every item query and mutation from
 * the interface goes to currentCacheMap, and once onDestroy clears that map each one becomes a
 * no-op or returns an empty value. Dirty tracking compares lastChangeTime, which the map's status
 * listener and finished loads bump, against lastSaveTime, which is set when a save completes.
 */
public class AudioCacheService extends Service implements CacheSession {

	/**
	 * Passed as the first constructor argument to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Static registry from cache file name to map, shared by all instances and created on first
	 * registration. startSaver registers a map here before starting a saver whose intent carries
	 * only the name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Name of the file whose map is currentCacheMap. It stays empty until setCurrentFile first
	 * selects a file, and setCurrentFile treats empty as the first selection.
	 */
	private String currentFileName = "";
	/**
	 * Keys whose downloads are in flight, created lazily by markDownloading. Every handler sets it
	 * back to null when it empties, so readers check for null first, as isDownloading does.
	 */
	private Set<String> pendingDownloads;

	/**
	 * These three fields hold wall-clock milliseconds. A change is pending while lastChangeTime is
	 * greater than lastSaveTime. saveStartTime is stamped when a saver starts and is copied into
	 * lastSaveTime when that save reports SAVED.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	private long saveStartTime;

	private StatusListener statusListener;
	/**
	 * Reports each deletion done by a map. A success goes out as DELETED with the key and path,
	 * and a failure as ERROR carrying a localized message that names the path.
	 */
	private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
		@Override
		public final void onDelete(final String key, final String path, final boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key,
						getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Declared after mapDeleteListener so that field is already set when this initializer runs.
	 * mapStatusListener is declared later, so it is attached in onCreate and selectFile instead.
	 */
	private AudioCacheMap currentCacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
	/**
	 * Set as the status listener of the current map. Each item status change marks the cache
	 * dirty, goes out as a STATUS_CHANGE broadcast with the state name and key, and is passed on
	 * to statusListener when one is set.
	 */
	private StatusListener mapStatusListener = new StatusListener() {

		@Override
		public final void onStatusChanged(final String key, final CacheItem.CacheState cacheState) {
			// Bumping this makes hasPendingChanges true, so the next saveIfChanged writes the map.
			lastChangeTime = System.currentTimeMillis();

			final Intent statusIntent = new Intent();
			statusIntent.setAction("com.ixlerel.dev364091.app614400.AudioCache.broadcast.STATUS_CHANGE");
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra("com.ixlerel.dev364091.app614400.extra.STATUS", cacheState.name());
			statusIntent.putExtra("com.ixlerel.dev364091.app614400.extra.FILE", key);
			broadcastManager.sendBroadcast(statusIntent);

			if (statusListener != null) {
				statusListener.onStatusChanged(key, cacheState);
			}
		}
	};

	/**
	 * Returns null for a null or empty name, before anything is registered, or when no map is
	 * registered under the name.
	 */
	public static AudioCacheMap findCacheMap(final String filename) {
		return (filename != null && filename.length() > 0 && cacheMaps != null) ?
				cacheMaps.get(filename) : null;
	}

	/**
	 * A null map removes the entry, since ConcurrentHashMap accepts no null values. Null or empty
	 * names are ignored, so nothing is ever stored under them.
	 */
	public static void registerCacheMap(final String filename, final AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMap != null) {
				cacheMaps.put(filename, cacheMap);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	private static final String PREFS_FILENAME = "AudioCacheService";
	private static final String PREF_NOTFOUND_PREFIX = "notfound_";

	/**
	 * Records that a file has nothing left to merge, under the key "notfound_" plus the name, so
	 * mergeAndDelete skips it later. apply writes asynchronously. Null or empty names are ignored.
	 */
	private static void markFileNotFound(final Context context, final String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = null;
			if (prefs != null) {
				editor = prefs.edit();
			}
			if (editor != null) {
				editor.putBoolean(PREF_NOTFOUND_PREFIX + filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * Counts the downloads shown in the foreground notification. Each started download raises it.
	 * Completion, cancel and error events lower it, and it is clamped at zero; when it reaches
	 * zero, pending changes are saved and the service leaves the foreground.
	 */
	private int activeDownloadCount;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Name of the file an AudioCacheLoader is running for, or empty. loadFile uses it to avoid
	 * starting a second load for the same name.
	 */
	private String loadingFileName;
	/**
	 * Name of the file being saved, or empty. startSaver skips a name that is already being saved,
	 * and saver results for any other name are ignored.
	 */
	private String savingFileName;
	/**
	 * When non-empty, this is the file to load after the running save finishes. Each saver result
	 * handler loads it and then clears it.
	 */
	private String nextFileName = "";

	/*FOREGROUND NOTIFICATION*/

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused for every download, so the text and progress set on it stay until
		// overwritten. It posts to the "audio_cache" channel created in onCreate.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory("service")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void showForegroundNotification(final Notification notification) {
		// Each call counts one download. startForeground with the same id replaces the posted
		// notification rather than adding a second one.
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/*NOTIFY BROADCASTS*/

	final void broadcastError() {
		// Generic error with an empty FILE extra and no message text, used when there is nothing
		// more specific to report.
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev364091.app614400.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev364091.app614400.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(final String key, final String messageText) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev364091.app614400.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev364091.app614400.extra.ERROR_MESSAGE", messageText);
		intent.putExtra("com.ixlerel.dev364091.app614400.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev364091.app614400.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev364091.app614400.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tells listeners the key already has a downloaded file at the path; it is sent instead of
	 * starting a download.
	 */
	private void broadcastAlreadyInCache(final String key, final String path) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev364091.app614400.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI", key);
		intent.putExtra("com.ixlerel.dev364091.app614400.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String key, final String path) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev364091.app614400.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI", key);
		intent.putExtra("com.ixlerel.dev364091.app614400.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String key, final String path) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev364091.app614400.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI", key);
		intent.putExtra("com.ixlerel.dev364091.app614400.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev364091.app614400.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev364091.app614400.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveCache(final String filename) {
		// Saves unconditionally, even when nothing changed since the last save.
		startSaver(filename, currentCacheMap);
	}

	private void saveIfChanged() {
		// Example: with lastChangeTime 5000 and lastSaveTime 4000, a save starts. Once it reports
		// SAVED, lastSaveTime becomes its start time, which is later than 5000, so a second call
		// does nothing until another change arrives.
		if (hasPendingChanges()) {
			startSaver(currentFileName, currentCacheMap);
		}
	}

	final void loadFile(final String filename) {
		// Ignores null or empty names and a name whose load is already running. The outcome
		// arrives asynchronously through AudioCacheLoaderReceiver.
		if (filename != null && filename.length() > 0
				&& !(filename.equals(loadingFileName))) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.ixlerel.dev364091.app614400.extra.FILENAME", filename);
			loadingFileName = filename;
			// Uses a plain startService, unlike the saver, which is started as a foreground
			// service.
			startService(intent);
			// Loading the queued name now means the load queued to follow the save is no longer
			// needed.
			if (filename.equals(nextFileName)) {
				nextFileName = "";
			}
		}
	}

	private void startSaver(final String filename, final AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null) {
			// skip if this file is already being saved
			if (!filename.equals(savingFileName)) {
				final Intent intent = new Intent(this, AudioCacheSaver.class);
				// Registered first, so findCacheMap returns this map under the name the intent
				// carries.
				registerCacheMap(filename, cacheMap);
				intent.putExtra("com.ixlerel.dev364091.app614400.extra.FILENAME", filename);
				savingFileName = filename;
				// Recorded so the SAVED handler treats changes made after this moment as still
				// pending.
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Makes a file current. If no map is registered for it, installs a fresh empty map, registers
	 * it and starts loading the file; when that load finishes while the file is still current, the
	 * LOADED handler calls back here with needLoading true. If a map is registered, rebinds this
	 * service's listeners to it and, when needLoading is set and it is a different map, merges the
	 * current map's entries into it before switching.
	 */
	private void selectFile(final String filename, final boolean needLoading) {
		final AudioCacheMap cacheMap = findCacheMap(filename);
		if (cacheMap == null) {
			// create new queue
			currentCacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
			currentCacheMap.statusListener = mapStatusListener;
			registerCacheMap(filename, currentCacheMap);
			loadFile(filename);
		} else {
			// update listeners
			cacheMap.deleteListener = mapDeleteListener;
			cacheMap.statusListener = mapStatusListener;
			// The identity check keeps a map from merging into itself.
			if (needLoading && currentCacheMap != null && cacheMap != currentCacheMap) {
				cacheMap.mergeFrom(currentCacheMap);
			}
			currentCacheMap = cacheMap;
		}
		currentFileName = filename;
	}

	private boolean hasPendingChanges() {
		// The comparison is strict, so a change stamped in the same millisecond the save started
		// counts as saved.
		return lastChangeTime > lastSaveTime;
	}

	final boolean isDownloading(final String key) {
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	@Override
	public final void setCurrentFile(final String filename) {
		if (filename.length() > 0) {
			if (currentCacheMap != null) {
				if (filename.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					selectFile(filename, true /*needLoading*/);
					return;
				}
				registerCacheMap(currentFileName, currentCacheMap);
				saveCache(currentFileName);
			}
			selectFile(filename, false /*needLoading*/);
		}
	}

	@Override
	public final void setItemStatusWithSize(final String key, final int bytes, final CacheItem.CacheState cacheState) {
		// This and the following item methods delegate to currentCacheMap. They do nothing, or
		// return an empty value, when it is null.
		if (currentCacheMap != null) {
			currentCacheMap.setStatusWithSize(key, bytes, cacheState);
		}
	}

	@Override
	public final void setItemStatus(final String key, final CacheItem.CacheState cacheState) {
		if (currentCacheMap != null) {
			currentCacheMap.setStatus(key, cacheState);
		}
	}

	@Override
	public final void setItemProgress(final String key, final int percents) {
		if (currentCacheMap != null) {
			currentCacheMap.setProgress(key, percents);
		}
	}

	@Override
	public final void setItemPinned(final String key, final boolean pinned) {
		if (currentCacheMap != null) {
			currentCacheMap.setPinned(key, pinned);
		}
	}

	@Override
	public final String getCacheDirectory() {
		return currentCacheMap != null ?
				currentCacheMap.getDirectory() : "";
	}

	@Override
	public final CacheItem getItem(final String key) {
		// Returns CacheItem.empty() rather than null when there is no current map.
		return currentCacheMap != null ?
				currentCacheMap.getItem(key) : CacheItem.empty();
	}

	@Override
	public final boolean hasItem(final String key) {
		return currentCacheMap != null && currentCacheMap.contains(key);
	}

	@Override
	public final boolean isDownloaded(final String key) {
		return currentCacheMap != null && currentCacheMap.isCached(key);
	}

	@Override
	public final String getFilePath(final String key) {
		return currentCacheMap != null ?
				currentCacheMap.getFilePath(key) : "";
	}

	@Override
	public final String getDisplayName(final String key) {
		return currentCacheMap != null ?
				currentCacheMap.getDisplayName(key) : "";
	}

	/*MUTATING METHODS*/

	@Override
	public final boolean startDownload(final String key) {
		// A plain download: an existing cached file is reused and nothing plays afterward.
		return download(key, false /*overwrite*/, false /*autoplay*/, null /*autoplayIntent*/);
	}

	@Override
	public final boolean download(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		if (isDownloading(key)) {
			return true;
		}
		if (currentCacheMap == null || key == null || key.length() <= 0) {
			return false;
		}
		String filePath;
		if (!overwrite && currentCacheMap.isCached(key)) {
			filePath = currentCacheMap.getFilePath(key);
			File downloaded = new File(filePath);
			if (downloaded.exists()) {
				currentCacheMap.setStatus(key, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(key, filePath);
				return true;
			}
		}
		if (!CachePreferences.isCacheEnabled()) {
			return false;
		}
		// The status is set only after the cache-enabled check, so a refused download leaves the
		// item's status untouched.
		currentCacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
		// Creates the cache directory if needed; the result of mkdirs is not checked.
		new File(currentCacheMap.getDirectory()).mkdirs();
		// Downloads go to the path recorded for the key.
		filePath = currentCacheMap.getDownloadPath(key);
		// The map records the destination now, so getFilePath returns it while the download runs.
		currentCacheMap.setFilePath(key, filePath);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI", key);
		intent.putExtra("com.ixlerel.dev364091.app614400.extra.TO_PATH", currentCacheMap.getFilePath(key));
		intent.putExtra("com.ixlerel.dev364091.app614400.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.ixlerel.dev364091.app614400.extra.AUTOPLAY", autoplay);
		// Carries the cache file name so the receivers can tell events for the current file from
		// events for another file.
		intent.putExtra("com.ixlerel.dev364091.app614400.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.ixlerel.dev364091.app614400.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra("com.ixlerel.dev364091.app614400.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		intent.putExtra("com.ixlerel.dev364091.app614400.extra.OVERWRITE", false);
		// Lists text/html as a response type the downloader must not accept.
		ArrayList<String> unacceptable = new ArrayList<>();
		unacceptable.add("text/html");
		intent.putStringArrayListExtra("com.ixlerel.dev364091.app614400.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		// The foreground notification is shown and counted only for a download that is started, so
		// the early returns above leave no count that no download event would lower.
		final NotificationCompat.Builder builder = getNotificationBuilder();
		builder.setContentText("");
		showForegroundNotification(builder.build());
		startService(intent);
		// Marked after the start, so isDownloading short-circuits repeat requests for the key
		// until a completion, cancel or error event removes it.
		markDownloading(key);
		return true;
	}

	@Override
	public final void cancelDownload(final String key) {
		if (currentCacheMap != null && key != null && key.length() > 0) {
			CacheItem.CacheState status = currentCacheMap.getStatus(key);
			if (status == CacheItem.CacheState.QUEUED
					|| status == CacheItem.CacheState.DOWNLOADING) {
				// downloads may be canceled only when queued or currently downloading
				Intent intent = new Intent(
						"com.ixlerel.dev364091.app614400.FileDownloader.action.CANCEL"
						, null
						, getApplicationContext()
						, FileDownloader.class);
				intent.putExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI", key);
				intent.putExtra("com.ixlerel.dev364091.app614400.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.ixlerel.dev364091.app614400.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
				/*do not remove downloading status marker here. the receiver does it on cancel */
			}
		}
	}

	@Override
	public final boolean deleteItem(final String key) {
		if (currentCacheMap != null && key != null && key.length() > 0
				&& CachePreferences.isCacheEnabled()
				&& currentCacheMap.isCached(key)) {
			final String path = currentCacheMap.getFilePath(key);
			if (path != null && path.length() > 0) {
				final File file = new File(path);
				if (file.exists()) {
					// The callback updates the map that holds the item, even if the current file
					// changed or the service was destroyed in the meantime.
					final AudioCacheMap cacheMap = currentCacheMap;
					// FileDeleter is run with the path and reports through onResult.
					new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public final void onResult(final boolean result) {
							if (result) {
								cacheMap.setPinned(key, false);
								cacheMap.setStatus(key, CacheItem.CacheState.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastErrorMessage(key,
										getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					currentCacheMap.setPinned(key, false);
					currentCacheMap.setStatus(key, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/*LOADER AND SAVER*/

	@Override
	public final void mergeAndDelete(final String filename) {
		if (filename.length() > 0) {
			/* skip files already marked as not found */
			boolean notFound = false;
			final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean(PREF_NOTFOUND_PREFIX + filename, false);
			}
			if (!notFound && !filename.equals(currentFileName)) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.ixlerel.dev364091.app614400.extra.FILENAME", filename);
				intent.putExtra("com.ixlerel.dev364091.app614400.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/*updater callbacks*/

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev364091.app614400.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.PATH");
					final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev364091.app614400.extra.AUTOPLAY", false);
					if (autoplay) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev364091.app614400.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								// A cancelled autoplay intent is ignored, and the bookkeeping
								// below still runs.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException cex) {
								// autoplay target is no longer available
							}
						}
					}
					// Only a pending key lowers the count, so a repeated SAVED cannot lower it
					// twice; DOWNLOADED is broadcast either way.
					if (isDownloading(key)) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						activeDownloadCount--;
						// When the last counted download ends, pending changes are saved and the
						// notification is removed. The reset to zero stops extra events from
						// driving the count negative.
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.ixlerel.dev364091.app614400.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.KEY");
				// Cancel and error results from the updater only settle bookkeeping; no broadcast
				// is sent for them.
				if (key != null && key.length() > 0 && isDownloading(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloadCount--;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.ixlerel.dev364091.app614400.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.KEY");
				if (key != null && key.length() > 0 && isDownloading(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloadCount--;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/*downloader callbacks*/

	private void markDownloading(final String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			final String filename = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.AUDIO_CACHE_FILENAME");
			// A null file name never counts as current.
			final boolean current = (filename != null) && filename.equals(currentFileName);

			if ("com.ixlerel.dev364091.app614400.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String key = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI");
				if (key != null && key.length() > 0
						&& (current || currentCacheMap.contains(key))) {
					final String path = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.TO_PATH");
					currentCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
					// Also marks keys whose download was not started through download(), so their
					// later end events find them pending.
					markDownloading(key);
					final Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.ixlerel.dev364091.app614400.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI", key);
					downloadingIntent.putExtra("com.ixlerel.dev364091.app614400.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			if ("com.ixlerel.dev364091.app614400.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String key = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (current || currentCacheMap.contains(key)) {
						final String path = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.TO_PATH");
						// The item is pinned and set to DOWNLOADED before the broadcast, so
						// listeners see its final state.
						currentCacheMap.setPinned(key, true);
						currentCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev364091.app614400.extra.AUTOPLAY", false);
						if (autoplay) {
							final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev364091.app614400.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException cex) {
									// autoplay target is no longer available
								}
							}
						}
						// Computed before the key is removed below. If isDownloading were checked
						// after the removal it would be false, and the count would not drop for a
						// key of another file.
						final boolean wasDownloading = (current || isDownloading(key));
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						if (wasDownloading) {
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs even when the branch above updated the current map, so the other file
					// still gets its own record of the download.
					if (!current) {
						// the download belongs to another cache file: let the updater record it there
						final String path = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.TO_PATH");
						if (filename != null && !filename.isEmpty()
								&& key != null && !key.isEmpty()
								&& path != null && !path.isEmpty()) {
							// Forwards all the downloader's extras plus the cache file name, KEY
							// and PATH, and starts the updater as a foreground service. Nothing is
							// sent when the file name, key or path is empty.
							final Intent updaterIntent = new Intent(
									"com.ixlerel.dev364091.app614400.AudioCacheUpdater.action.SET_DOWNLOADED"
									, null
									, getApplicationContext()
									, AudioCacheUpdater.class);
							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.ixlerel.dev364091.app614400.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.ixlerel.dev364091.app614400.extra.KEY", key);
							updaterIntent.putExtra("com.ixlerel.dev364091.app614400.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			if ("com.ixlerel.dev364091.app614400.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String key = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI");
				if (key != null && key.length() > 0
						&& (current || currentCacheMap.contains(key))) { // download events for inactive cache are silently ignored
					final long progressBytes = intent.getLongExtra("com.ixlerel.dev364091.app614400.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.ixlerel.dev364091.app614400.extra.TOTAL_BYTES", 0);
					final String path = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.TO_PATH");
					// The display name is the part after the last '/' or, failing that, after the
					// last backslash. For example, "/files/audio_cache/a.mp3" gives "a.mp3", and a
					// path with neither separator is shown whole.
					String name = path != null ? path : "";
					if (path != null) {
						int lastSep = path.lastIndexOf('/');
						if (lastSep < 0) {
							lastSep = path.lastIndexOf('\\');
						}
						if (lastSep >= 0) {
							name = path.substring(lastSep + 1);
						}
					}
					final NotificationCompat.Builder builder = getNotificationBuilder();
					builder.setContentText(name);
					// Byte counts are cast to int for the progress bar. With both extras missing,
					// the defaults give a maximum and a progress of 0.
					builder.setProgress((int) totalBytes, (int) progressBytes, false);
					final Notification notification = builder.build();
					// Uses the same id as startForeground, so the foreground notification is
					// updated in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.ixlerel.dev364091.app614400.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (current || currentCacheMap.contains(key)) {
						// Sets the status to CANCELLED. The pending marker removed below is the
						// one cancelDownload leaves in place.
						currentCacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
						if (current || isDownloading(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			if ("com.ixlerel.dev364091.app614400.FileDownloader.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (current || currentCacheMap.contains(key)) {
						// Sets ERROR, then sends an error broadcast: it carries the downloader's
						// message when that has text, and is otherwise the generic one with an
						// empty FILE.
						currentCacheMap.setStatus(key, CacheItem.CacheState.ERROR);
						final String errorMessage = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							final Intent errorIntent = new Intent();
							errorIntent.setAction("com.ixlerel.dev364091.app614400.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The error text goes in the ERROR_MESSAGE extra and the key in FILE, as
							// in broadcastErrorMessage.
							errorIntent.putExtra("com.ixlerel.dev364091.app614400.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.ixlerel.dev364091.app614400.extra.FILE", key);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						// The pending marker and count are settled the same way as for CANCELLED.
						if (current || isDownloading(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/*saver callbacks*/

	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev364091.app614400.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// The save counts from the time it started, so changes made while it ran are
					// still pending and saved by the next save.
					lastSaveTime = saveStartTime;
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.ixlerel.dev364091.app614400.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.ixlerel.dev364091.app614400.extra.FILENAME", filename);
					// Re-announced as the service's own SAVED broadcast for its listeners.
					broadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0) {
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			} else if ("com.ixlerel.dev364091.app614400.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0) {
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			} else if ("com.ixlerel.dev364091.app614400.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0) {
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}
		}
	}

	/*loader callbacks*/

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev364091.app614400.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					final boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev364091.app614400.extra.MERGE_AND_DELETE", false);
					// In merge mode, from mergeAndDelete, the loaded map takes in the current
					// map's entries and replaces it as current under the current name. The source
					// file on disk is then deleted, marked not found and unregistered. Nothing
					// happens if the loaded name has become current or no map is registered under
					// it.
					if (mergeAndDelete) {
						boolean loaded = false;
						if (!filename.equals(currentFileName)) {
							final AudioCacheMap cacheMap = findCacheMap(filename);
							if (cacheMap != null) {
								cacheMap.deleteListener = mapDeleteListener;
								cacheMap.statusListener = mapStatusListener;
								if (cacheMap != currentCacheMap) {
									if (currentCacheMap != null) {
										cacheMap.mergeFrom(currentCacheMap);
									}
								}
								currentCacheMap = cacheMap;
								registerCacheMap(currentFileName, currentCacheMap);
								// the merged file is no longer needed
								final File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									final FileDeleter.DeleteCallback deleteCallback = new FileDeleter.DeleteCallback() {
										@Override
										public final void onResult(final boolean result) {
										}
									};
									final FileDeleter deleter = new FileDeleter(deleteCallback);
									deleter.execute(path);
								}
								// Marked so mergeAndDelete does not request this file again, and
								// then its registry entry is removed.
								markFileNotFound(AudioCacheService.this, filename);
								registerCacheMap(filename, null);
								loaded = true;
							}
						}
						if (loaded) {
							// The merged map differs from what was saved, so it is marked changed
							// and the next saveIfChanged writes it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFileName)) {
						// Passing needLoading true merges the placeholder that selectFile
						// installed, including changes made during the load, into the registered
						// map when that is a different map.
						selectFile(filename, true);
						if (filename.equals(nextFileName)) {
							nextFileName = "";
						}
						// Marks the newly selected map as changed so it is saved again.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					} else if (filename.equals(loadingFileName)) {
						// A file that is no longer current stays registered, and its load is over.
						loadingFileName = "";
					}
				}

			} else if ("com.ixlerel.dev364091.app614400.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.FILENAME");
				// A cancelled plain load is reported only if its name is the one still loading.
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.ixlerel.dev364091.app614400.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev364091.app614400.extra.MERGE_AND_DELETE", false);
				// In merge mode a missing file is only marked not found, so mergeAndDelete skips
				// it later; no error is reported.
				if (mergeAndDelete) {
					markFileNotFound(AudioCacheService.this, filename);
				} else {
					// For a plain load the empty placeholder stays current, and listeners get the
					// generic error.
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.ixlerel.dev364091.app614400.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev364091.app614400.extra.MERGE_AND_DELETE", false);
				// Errors from merge-mode loads are ignored.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/*android service machinery*/

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them have unbound.
		return true;
	}

	/**
	 * Set in onCreate, and every broadcast in this class goes through it, so none can be sent
	 * before onCreate runs.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Each receiver is registered in onCreate and unregistered in onDestroy; a null field means it
	 * is not registered.
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		// This static directory is shared by every AudioCacheMap and is reset to audio_cache under
		// the app's files directory each time the service is created.
		AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only on API 26 and later, so the channel is created only
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache"
					, getString(R.string.audio_manager_notification_channel)
					, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The map from the field initializer is normally still present; this covers a cleared map
		// or the EMPTY instance.
		if (currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY) {
			currentCacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
		}

		// The field initializer could not attach mapStatusListener, which is declared after
		// currentCacheMap. Without this line, status changes would neither be broadcast nor mark
		// the cache dirty.
		currentCacheMap.statusListener = mapStatusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev364091.app614400.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev364091.app614400.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ixlerel.dev364091.app614400.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlerel.dev364091.app614400.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev364091.app614400.FileDownloader.broadcast.ERROR");
			// An intent matches a filter only if the filter lists all of the intent's categories,
			// and this class's own broadcasts add CATEGORY_DEFAULT, so each filter adds it too.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev364091.app614400.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ixlerel.dev364091.app614400.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev364091.app614400.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			// The service starts with no save in flight; before this the field is null rather than
			// empty.
			savingFileName = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev364091.app614400.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev364091.app614400.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ixlerel.dev364091.app614400.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev364091.app614400.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFileName = "";
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev364091.app614400.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ixlerel.dev364091.app614400.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev364091.app614400.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Expects a non-null intent with a non-null action, since both are dereferenced. Unknown
		// actions fall through to START_NOT_STICKY.
		final String action = intent.getAction();
		if (action.equals("com.ixlerel.dev364091.app614400.AudioCache.action.START")) {
			// nothing to do
			return START_NOT_STICKY;
		} else if (action.equals("com.ixlerel.dev364091.app614400.AudioCache.action.SAVE_CACHE")) {
			// save cache queue
			String filename = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.FILENAME");
			// An empty name falls back to the current file. If both are empty, startSaver ignores
			// the request.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			final boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev364091.app614400.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED a save starts only when changes are pending. Either way it is
			// the current map that gets saved, under the resolved name.
			if (onlyIfChanged) {
				if (hasPendingChanges()) {
					saveCache(filename);
				}
			} else {
				saveCache(filename);
			}
			return START_NOT_STICKY;
		} else if (action.equals("com.ixlerel.dev364091.app614400.AudioCache.action.LOAD_CACHE")) {
			// load requested queue, defaulting to the current one
			String filename = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			// Ignored for an empty name or a name that is already loading.
			loadFile(filename);
			return START_NOT_STICKY;
		} else if (action.equals("com.ixlerel.dev364091.app614400.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.ixlerel.dev364091.app614400.AudioCache.action.DOWNLOAD")) {
			/* download file from url */
			final String key = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev364091.app614400.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev364091.app614400.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev364091.app614400.extra.AUTOPLAY_INTENT");
			// The boolean result is not used; outcomes arrive as broadcasts.
			download(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.ixlerel.dev364091.app614400.AudioCache.action.DELETE")) {
			/* delete file by url */
			final String key = intent.getStringExtra("com.ixlerel.dev364091.app614400.extra.FROM_URI");
			deleteItem(key);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered first, so no callback runs against the map after it is
		// cleared below.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs before currentCacheMap is cleared, because startSaver ignores a null map.
		saveIfChanged();

		if (currentCacheMap != null) {
			// Detached so maps kept in the static registry no longer call into this destroyed
			// instance.
			currentCacheMap.statusListener = null;
			currentCacheMap.deleteListener = null;
		}
		// The maps of earlier files, registered by this service before a switch, are detached too.
		if (cacheMaps != null) {
			for (AudioCacheMap cacheMap : cacheMaps.values()) {
				if (cacheMap.statusListener == mapStatusListener) {
					cacheMap.statusListener = null;
					cacheMap.deleteListener = null;
				}
			}
		}
		// From here on, the CacheSession methods do nothing or return empty values.
		currentCacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

}
