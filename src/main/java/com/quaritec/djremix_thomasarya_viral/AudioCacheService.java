/*
 * Keeps an in-memory audio download cache for one selected cache file and runs the helper services
 * that download, load, save and update it. Callers use the CacheController methods or start the
 * service with an action, and each request is sent as an intent to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater. Their results come back as local
 * broadcasts to four inner receivers, which update the current map, the pending-download set and
 * the foreground counter, then rebroadcast AudioCache events. A static registry keyed by cache
 * filename holds the maps handed to the saver and picked up after loads. onCreate must run before
 * any other call, because it sets the broadcast manager and registers the receivers.
 */
package com.quaritec.djremix_thomasarya_viral;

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
 * Most CacheController queries and setters pass straight to the current map and check it for null
 * first, because onDestroy sets the map to null.
 */
public class AudioCacheService extends Service implements CacheController {

	/**
	 * Created lazily by registerCache, so it stays null until the first valid registration and
	 * getCache checks for that. It is static, so its maps outlive this service instance.
	 * registerCache never passes it a null key or value, which a ConcurrentHashMap would reject.
	 */
	static private Map<String, AudioCacheMap> cacheMaps;
	static final private int DEFAULT_CACHE_SIZE = 1024; // Size of each new cache map
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Set in onCreate; every broadcast helper and receiver sends through it, so none of them can
	 * run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * The live map for currentFilename. switchCache and the merge-and-delete load replace it, and
	 * onDestroy sets it to null.
	 */
	private AudioCacheMap cache;
	/**
	 * An empty string means no cache file has been chosen yet, and switchFile then merges the
	 * entries gathered so far into the first file's map.
	 */
	private String currentFilename = "";
	/**
	 * Together with loadingFilename, it stops a second saver or loader from starting for the same
	 * name. Each is cleared to an empty string when its result arrives, and also in onCreate and
	 * onDestroy.
	 */
	private String savingFilename;
	private String loadingFilename;
	private String pendingFilename = ""; // Filename to load after saving
	/**
	 * Null whenever empty: addPending creates it on demand and every removal sets it back to null
	 * once the last key goes, so each reader tests for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Goes up once per download that enqueueDownload hands to FileDownloader. It goes down only
	 * when a downloader or updater reports an end for a pending or current-file key. It is clamped
	 * at zero, and reaching zero saves and leaves the foreground.
	 */
	private int activeDownloads; // Count of all downloading and queued files
	/**
	 * Stamped by statusListener and after loads; hasUnsavedChanges compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Only a SAVED result for the file in savingFilename moves this, so a cancelled or failed save
	 * leaves the cache dirty for the next saveIfChanged.
	 */
	private long lastSaveTime;
	private long savingStartTime; // When the save in progress was started
	// Listener for changes in cache map status
	private CacheListener listener;
	/**
	 * Passed to every map this service creates and reattached to maps taken from the registry, so
	 * deletions reported by a map become DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.Listener deleteListener = new AudioCacheMap.Listener() {
		@Override
		public void onFileDeleted(String key, String path, boolean deleted) {
			if (deleted)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Attached to the live map. Each status change stamps lastChangeTime, which marks the cache
	 * dirty for saveIfChanged, then rebroadcasts the key and status name as STATUS_CHANGE before
	 * forwarding to listener when one is set.
	 */
	private CacheListener statusListener = new CacheListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.quaritec.djremix_thomasarya_viral.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.quaritec.djremix_thomasarya_viral.extra.STATUS",status.name());
			intent.putExtra("com.quaritec.djremix_thomasarya_viral.extra.FILE",key);
			broadcastManager.sendBroadcast(intent);
			if (listener != null)
				listener.onStatusChanged(key,status);
		}
	};

	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Each call adds one to activeDownloads, so every call must be matched by one decrement in a
	 * receiver. Repeated calls reuse the same notification id, so the foreground notification is
	 * replaced rather than stacked.
	 */
	private void showForegroundNotification(Notification notification) {
		// Raises priority of service by putting it in the foreground
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null or empty filename is ignored. A null cache removes the entry, so registerCache(name,
	 * null) unregisters that name.
	 */
	static public void registerCache(String filename, AudioCacheMap cache) {
		// Add, replace or remove AudioCacheMap in mapping collection
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cache != null)
				cacheMaps.put(filename, cache);
			else
				cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under the name.
	 */
	static public AudioCacheMap getCache(String filename) {
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			cache = cacheMaps.get(filename);
		return cache;
	}

	/**
	 * Writes true under "notfound_" plus the filename in the service's private preferences, for
	 * example notfound_a.dat for "a.dat", so mergeAndDeleteCache skips that file from then on.
	 * apply writes to disk asynchronously.
	 */
	static private void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Does nothing if the same name is already being saved. A different name can still start, and
	 * savingFilename then names only the latest save, so AudioCacheSaverReceiver acts only on that
	 * one's result. The map is registered under the name carried in the intent before the saver
	 * starts.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
			// Start service to save cache to disk
			Intent service = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			service.putExtra("com.quaritec.djremix_thomasarya_viral.extra.FILENAME", filename);
			savingFilename = filename;
			// The start time is recorded before the saver runs, so any change stamped after this
			// moment stays newer than lastSaveTime once SAVED arrives.
			savingStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, service);
		}
	}

	/**
	 * If no map is registered for the filename, this starts a fresh empty map, registers it and
	 * asks the loader for the file, so entries in the previous live map do not carry over. If a
	 * map is registered, it is reused with this service's listeners and, when mergeCaches is set,
	 * absorbs the previous live map's entries. Both paths update currentFilename.
	 */
	private void switchCache(String filename, boolean mergeCaches) {
		// Merge and set new cache
		AudioCacheMap newCache = getCache(filename);
		if (newCache == null) {
			// Filename is not cached in memory, create new cache and load file from disk
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
			// The delete listener came through the constructor, so only the status listener needs
			// attaching here.
			cache.statusListener = statusListener;
			registerCache(filename, cache);
			loadFile(filename);
		}
		else {
			// Use cache that was loaded in advance
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;
			// The identity check stops a map from merging into itself when the registered map is
			// already live.
			if (mergeCaches && cache != null && newCache != cache)
				newCache.mergeFrom(cache);
			cache = newCache;
		}
		// Record name of file loaded into cache
		currentFilename = filename;
	}

	/**
	 * An empty currentFilename makes startSaver ignore the call, so nothing is saved before a file
	 * has been chosen.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges())
			startSaver(currentFilename, cache);
	}

	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.quaritec.djremix_thomasarya_viral.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaritec.djremix_thomasarya_viral.extra.FROM_URI",key);
		intent.putExtra("com.quaritec.djremix_thomasarya_viral.extra.TO_PATH",path);
		broadcastManager.sendBroadcast(intent);
	}

	private boolean hasUnsavedChanges() {
		// Timestamps stand in for a dirty flag. For example, a change at 1000 ms and a save
		// started at 1500 ms mean nothing to save once it is confirmed, and a later change at
		// 2000 ms makes it true again. lastSaveTime is the time the confirmed save was started, so
		// a change made while the saver was still running stays unsaved.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so each progress update changes this same builder. The channel id
	 * matches the channel created in onCreate. setOnlyAlertOnce keeps repeated progress updates
	 * from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache");
			notificationBuilder.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
					.setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Ignores empty names and the file already being loaded. loadingFilename is cleared by
	 * AudioCacheLoaderReceiver on CANCELLED, FILE_NOT_FOUND and ERROR, and on a plain LOADED only
	 * when that file is still current.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			// Start service to read cache data file from disk
			Intent service = new Intent(this, AudioCacheLoader.class);
			service.putExtra("com.quaritec.djremix_thomasarya_viral.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(service);
			if (filename.equals(pendingFilename))
				pendingFilename = "";
		}
	}

	/**
	 * Field initializers run before this body, so deleteListener already exists. statusListener is
	 * attached later in onCreate.
	 */
	public AudioCacheService() {
		cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
	}
	/**
	 * This and the three setters below do nothing once onDestroy has cleared the map. Status
	 * changes made through the map reach statusListener.
	 */
	@Override
	public final void setProgress(String key, int progress) {
		if (cache != null)
			cache.setProgress(key, progress);
	}

	@Override
	public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
		if (cache != null)
			cache.setProgressAndStatus(key, progress, status);
	}

	@Override
	public final void setStatus(String key, CacheItem.Status status) {
		if (cache != null)
			cache.setStatus(key, status);
	}

	/**
	 * Used by FileDownloaderReceiver for downloads into the live map and by
	 * AudioCacheUpdaterReceiver for downloads recorded in another cache file.
	 */
	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.quaritec.djremix_thomasarya_viral.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaritec.djremix_thomasarya_viral.extra.FROM_URI", key);
		intent.putExtra("com.quaritec.djremix_thomasarya_viral.extra.TO_PATH",path);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public final void setDownloaded(String key, boolean downloaded) {
		if (cache != null)
			cache.setDownloaded(key, downloaded);
	}

	@Override
	public final boolean enqueueDownload(final String key, boolean overwrite, boolean autoplay, final PendingIntent pendingIntent) {
		if (isPending(key))
			return true;

		if (cache != null && key != null && key.length() > 0) {
			if (!overwrite && cache.isCached(key)) {
				String path = cache.getFilePath(key);
				// Check if file really exists
				if ((new File(path)).exists()) {
					// Marking the item READY fires a STATUS_CHANGE broadcast through
					// statusListener before ALREADY_IN_CACHE is sent.
					cache.setStatus(key, CacheItem.Status.READY);
					broadcastAlreadyInCache(key, path);
					return true;
				}
			}
			if (NetworkUtils.isOnline()) {
				cache.setStatus(key, CacheItem.Status.QUEUED);
				// Download file from URL as soon as possible
				(new File(cache.getDirectory())).mkdirs();
				String tempPath = cache.createTempPath(key);
				// The item's path points at the temporary file while the download runs, and the
				// downloader receives that path as TO_PATH.
				cache.setFilePath(key, tempPath);
				final Intent service = new Intent(this, FileDownloader.class);
				service.putExtra("com.quaritec.djremix_thomasarya_viral.extra.FROM_URI", key);
				service.putExtra("com.quaritec.djremix_thomasarya_viral.extra.TO_PATH", cache.getFilePath(key));
				service.putExtra("com.quaritec.djremix_thomasarya_viral.extra.ACCEPT_HEADER", "audio/*");
				service.putExtra("com.quaritec.djremix_thomasarya_viral.extra.AUTOPLAY",autoplay);
				// Tags the download with the cache file that was current when it was queued. The
				// receivers compare this tag with currentFilename to decide whether the result
				// goes into the live map or through AudioCacheUpdater.
				service.putExtra("com.quaritec.djremix_thomasarya_viral.extra.AUDIO_CACHE_FILENAME",currentFilename);
				service.putExtra("com.quaritec.djremix_thomasarya_viral.extra.TIMESTAMP",System.currentTimeMillis());
				if (pendingIntent != null)
					service.putExtra("com.quaritec.djremix_thomasarya_viral.extra.AUTOPLAY_INTENT",pendingIntent);
				service.putExtra("com.quaritec.djremix_thomasarya_viral.extra.OVERWRITE", false);
				ArrayList<String> types = new ArrayList<>();
				types.add("text/html");
				service.putStringArrayListExtra("com.quaritec.djremix_thomasarya_viral.extra.UNACCEPTABLE_MIME_TYPES",types);
				// The counter goes up and the foreground notification is shown before the
				// downloader starts, and the key is recorded as pending after it starts. A repeat
				// request for the key then returns early at the isPending check and does not count
				// twice.
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				startService(service);
				addPending(key);
				return true;
			}
		}
		return false;
	}

	@Override
	public final String getCacheDirectory() {
		String result = "";

		if (cache != null)
			result = cache.getDirectory();

		return result;
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.quaritec.djremix_thomasarya_viral.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaritec.djremix_thomasarya_viral.extra.FROM_URI", key);
		intent.putExtra("com.quaritec.djremix_thomasarya_viral.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra and no message. It is used when a load fails or a download error
	 * has no message text.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.quaritec.djremix_thomasarya_viral.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaritec.djremix_thomasarya_viral.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public final void mergeAndDeleteCache(String filename) {
		boolean notFound = false;
		if (filename.length() > 0) {
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
				notFound = prefs.getBoolean("notfound_" + filename, false);
			if (!notFound && !filename.equals(currentFilename)) {
				Intent service = new Intent(this, AudioCacheLoader.class);
				service.putExtra("com.quaritec.djremix_thomasarya_viral.extra.FILENAME", filename);
				service.putExtra("com.quaritec.djremix_thomasarya_viral.extra.MERGE_AND_DELETE", true);
				startService(service);
			}
		}
	}

	final void broadcastErrorMessage(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.quaritec.djremix_thomasarya_viral.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaritec.djremix_thomasarya_viral.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.quaritec.djremix_thomasarya_viral.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public final void switchFile(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				// Return quickly if file is currently in use
				if (filename.equals(currentFilename))
					return;
				// Request saving cache
				if (currentFilename != null && currentFilename.length() > 0) {
					// Save to disk
					registerCache(currentFilename, cache);
					saveCache(currentFilename);
				}
				else {
					// No file loaded yet, keep current entries in the new cache
					switchCache(filename, true);
					return;
				}
			}
			switchCache(filename, false);
		}
	}

	/**
	 * False for a null key or when no set exists.
	 */
	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * Adding a key that is already in the set leaves a single entry, so a DOWNLOADING broadcast
	 * for a key queued here does not duplicate it.
	 */
	private void addPending(String key) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

	@Override
	public final boolean downloadFile(final String key) {
		return enqueueDownload(key, false, false, null);
	}

	@Override
	public final void cancelDownload(String key) {
		if (cache != null && key != null && key.length() > 0) {
			CacheItem.Status status = cache.getStatus(key);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				// Intercepted by FileDownloader
				final Intent intent = new Intent("com.quaritec.djremix_thomasarya_viral.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.quaritec.djremix_thomasarya_viral.extra.FROM_URI", key);
				intent.putExtra("com.quaritec.djremix_thomasarya_viral.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.quaritec.djremix_thomasarya_viral.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	@Override
	public final boolean deleteFile(final String key) {
		boolean result = false;

		// Returns true for any cached key, even when the path is empty or the deletion later
		// fails. The outcome arrives through the callback or a broadcast.
		if (cache != null && key != null && key.length() > 0 && cache.isCached(key)) {
			final String path = cache.getFilePath(key);
			if (path != null && path.length() > 0) {
				// Check if file really exists
				if ((new File(path)).exists()) {
					// Perform delete in background
					FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onDeleted(boolean success) {
							if (success) {
								cache.setDownloaded(key, false);
								cache.setStatus(key, CacheItem.Status.READY);
								broadcastDeleted(key, path);
							}
							else
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
						}
					});
					deleter.execute(path);
				}
				else {
					cache.setDownloaded(key, false);
					cache.setStatus(key, CacheItem.Status.READY);
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * Falls back to CacheItem.empty() when there is no live map.
	 */
	@Override
	public final CacheItem getCacheItem(String key) {
		CacheItem item;

		if (cache != null)
			item = cache.getItem(key);
		else
			item = CacheItem.empty();
		return item;
	}

	/**
	 * This and the three lookups below answer from the live map and return false or an empty
	 * string once onDestroy has cleared it.
	 */
	@Override
	public final boolean isTracked(String key) {
		boolean result = false;

		if (cache != null)
			result = cache.isTracked(key);
		return result;
	}

	@Override
	public final boolean isCached(String key) {
		boolean result = false;

		if (cache != null)
			result = cache.isCached(key);
		return result;
	}

	@Override
	public final String getFilePath(String key) {
		String path = "";

		if (cache != null)
			path = cache.getFilePath(key);
		return path;
	}

	@Override
	public final String getCacheFileName(String key) {
		String path = "";

		if (cache != null)
			path = cache.getFileName(key);
		return path;
	}

	/**
	 * Sent after a plain load of the current file and after a merge-and-delete load.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.quaritec.djremix_thomasarya_viral.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaritec.djremix_thomasarya_viral.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Loader and saver cancellations share this action, so the broadcast carries only the
	 * filename.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.quaritec.djremix_thomasarya_viral.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaritec.djremix_thomasarya_viral.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Set up notification stuff
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel whose id already exists does not change its importance, so this is
		// safe to repeat in later onCreate calls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Notification channel is required for API 26 and up
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Create the cache
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
		cache.statusListener = statusListener;
		// Register broadcast listeners
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quaritec.djremix_thomasarya_viral.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.quaritec.djremix_thomasarya_viral.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.quaritec.djremix_thomasarya_viral.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.quaritec.djremix_thomasarya_viral.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.quaritec.djremix_thomasarya_viral.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quaritec.djremix_thomasarya_viral.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.quaritec.djremix_thomasarya_viral.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.quaritec.djremix_thomasarya_viral.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clears the save guard when the receiver is registered, so no stale name blocks a
				// later save.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quaritec.djremix_thomasarya_viral.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.quaritec.djremix_thomasarya_viral.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.quaritec.djremix_thomasarya_viral.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.quaritec.djremix_thomasarya_viral.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quaritec.djremix_thomasarya_viral.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.quaritec.djremix_thomasarya_viral.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.quaritec.djremix_thomasarya_viral.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Save changes to disk when exiting
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START and SET_ITEM only make sure the service is running. Unrecognised actions are
		// ignored in the same way.
		if (action.equals("com.quaritec.djremix_thomasarya_viral.AudioCache.action.START")) {}
		else if (action.equals("com.quaritec.djremix_thomasarya_viral.AudioCache.action.SAVE_CACHE")) {
			// Save contents of cache to disk, if we have a cache
			String filename = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to currentFilename. If both are empty,
			// startSaver ignores the call.
			if ((filename == null || filename.length() == 0) && currentFilename != null &&
					currentFilename.length() > 0)
				filename = currentFilename;
			boolean onlyIfChanged = intent.getBooleanExtra("com.quaritec.djremix_thomasarya_viral.extra.ONLY_IF_CHANGED", false);
			// Example: ONLY_IF_CHANGED set with lastChangeTime 1000 and lastSaveTime 1500 skips
			// the save, while a change at 2000 lets it run.
			if (!onlyIfChanged || hasUnsavedChanges())
				saveCache(filename);
		}
		else if (action.equals("com.quaritec.djremix_thomasarya_viral.AudioCache.action.LOAD_CACHE")) {
			// Load contents of cache from disk
			String filename = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null &&
					currentFilename.length() > 0)
				filename = currentFilename;
			// A null or empty name, or the file already loading, is ignored by loadFile.
			loadFile(filename);
		}
		else if (action.equals("com.quaritec.djremix_thomasarya_viral.AudioCache.action.SET_ITEM")) {

		}
		else if (action.equals("com.quaritec.djremix_thomasarya_viral.AudioCache.action.DOWNLOAD")) {
			// Download a file to the cache
			String key = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.quaritec.djremix_thomasarya_viral.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.quaritec.djremix_thomasarya_viral.extra.AUTOPLAY", false);
			// The PendingIntent may be absent, and is then not forwarded to the downloader.
			PendingIntent pendingIntent = intent.getParcelableExtra("com.quaritec.djremix_thomasarya_viral.extra.AUTOPLAY_INTENT");
			enqueueDownload(key, overwrite, autoplay, pendingIntent);
		}
		else if (action.equals("com.quaritec.djremix_thomasarya_viral.AudioCache.action.DELETE")) {
			// Delete a cached file
			String key = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.FROM_URI");
			// The boolean result is discarded, and a null or empty key is ignored.
			deleteFile(key);
		}
		// Done
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Handles FileDownloader results for every download. A result updates the live map when it
	 * belongs to the current cache file or the live map tracks its key. The pending set and
	 * activeDownloads are updated when it belongs to the current file or its key is pending.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.AUDIO_CACHE_FILENAME");
			// A download queued before any file was chosen carries an empty name and still counts
			// as current while currentFilename stays empty. After a switch, the names differ.
			boolean currentFile = filename != null && filename.equals(currentFilename);

			if ("com.quaritec.djremix_thomasarya_viral.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// File download has begun
				String key = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.FROM_URI");
				if (key != null && key.length() > 0 && (currentFile || cache.isTracked(key))) {
					final String path = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.TO_PATH");
					// Save status
					cache.setStatus(key, CacheItem.Status.DOWNLOADING);
					// Track the download as pending
					addPending(key);
					// Tell listeners that download has begun
					Intent downloadingInfo = new Intent();
					downloadingInfo.setAction("com.quaritec.djremix_thomasarya_viral.AudioCache.broadcast.DOWNLOADING");
					downloadingInfo.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingInfo.putExtra("com.quaritec.djremix_thomasarya_viral.extra.FROM_URI", key);
					downloadingInfo.putExtra("com.quaritec.djremix_thomasarya_viral.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(downloadingInfo);
				}
			}
			if ("com.quaritec.djremix_thomasarya_viral.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// File has been successfully downloaded
				String key = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (currentFile || cache.isTracked(key)) {
						final String path = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.TO_PATH");
						// Save status
						cache.setDownloaded(key, true);
						cache.setStatus(key, CacheItem.Status.DOWNLOADED);
						// The autoplay intent is sent only when AUTOPLAY is true and one is
						// attached. A CanceledException is swallowed, so a cancelled PendingIntent
						// just skips playback.
						if (intent.getBooleanExtra("com.quaritec.djremix_thomasarya_viral.extra.AUTOPLAY", false) &&
								intent.getParcelableExtra("com.quaritec.djremix_thomasarya_viral.extra.AUTOPLAY_INTENT") != null) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.quaritec.djremix_thomasarya_viral.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Read before the key is removed below, because afterwards isPending would
						// always be false.
						boolean wasPending = currentFile || isPending(key);
						// Remove from pending downloads list
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// Tell listeners that file has been downloaded
						broadcastDownloaded(key, path);
						if (wasPending) {
							// Decrement realized activeDownloads
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// Save changes and leave the foreground
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Downloaded for another cache file: let AudioCacheUpdater record it
					if (!currentFile) {
						final String destinationPath = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.TO_PATH");
						if (filename != null && key != null && destinationPath != null
								&& !filename.isEmpty() && !key.isEmpty() && !destinationPath.isEmpty()) {
							Intent serviceIntent = new Intent("com.quaritec.djremix_thomasarya_viral.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(),
									AudioCacheUpdater.class);
							// The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are
							// copied so the updater gets the same data plus the explicit filename,
							// key and path.
							serviceIntent.putExtras(intent.getExtras());
							serviceIntent.putExtra("com.quaritec.djremix_thomasarya_viral.extra.AUDIO_CACHE_FILENAME", filename);
							serviceIntent.putExtra("com.quaritec.djremix_thomasarya_viral.extra.KEY", key);
							serviceIntent.putExtra("com.quaritec.djremix_thomasarya_viral.extra.PATH", destinationPath);
							ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
						}
					}
				}
			}
			else if ("com.quaritec.djremix_thomasarya_viral.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Report download progress
				String key = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.FROM_URI");
				if (key != null && key.length() > 0 && (currentFile || cache.isTracked(key))) {
					// Both values default to 0 when absent. With a total of 0, the notification
					// shows no progress bar. The (int) casts below keep only the low 32 bits, so
					// counts above Integer.MAX_VALUE do not show as given.
					long progress = intent.getLongExtra("com.quaritec.djremix_thomasarya_viral.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.quaritec.djremix_thomasarya_viral.extra.TOTAL_BYTES", 0L);
					final String path = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.TO_PATH");
					// Keeps the text after the last separator: "/sdcard/cache/song.mp3" gives
					// "song.mp3". A backslash is tried only when there is no slash, a path with
					// neither is shown whole, and a null path gives an empty text.
					String filenameText = "";
					if (path != null) {
						int separator = path.lastIndexOf('/');
						if (separator < 0)
							separator = path.lastIndexOf('\\');
						if (separator >= 0)
							filenameText = path.substring(separator + 1);
						else
							filenameText = path;
					}
					Notification notification = getNotificationBuilder()
							.setContentText(filenameText)
							.setProgress((int) total, (int) progress, false).build();
					// Uses the same id as the foreground notification, so it updates that
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.quaritec.djremix_thomasarya_viral.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// File download has been cancelled
				String key = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.FROM_URI");
				// The CANCELLED status is set only for current or tracked keys, but the counter
				// also drops for a key that is only pending.
				if (key != null && key.length() > 0) {
					// Save status
					if (currentFile || cache.isTracked(key))
						cache.setStatus(key, CacheItem.Status.CANCELLED);
					// A download queued before a switch is still pending here, though the new
					// cache does not track its key.
					if (currentFile || isPending(key)) {
						// Remove from pending downloads list
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// Decrement realized activeDownloads
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Save changes and leave the foreground
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.quaritec.djremix_thomasarya_viral.FileDownloader.broadcast.ERROR".equals(action)) {
				// File download error
				String key = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// A non-empty message is forwarded with the key. Otherwise only the generic
					// error is broadcast, which carries no key.
					if (currentFile || cache.isTracked(key)) {
						// Save status
						cache.setStatus(key, CacheItem.Status.ERROR);
						// Report error
						String message = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							Intent errorInfo = new Intent();
							errorInfo.setAction("com.quaritec.djremix_thomasarya_viral.AudioCache.broadcast.ERROR");
							errorInfo.addCategory(Intent.CATEGORY_DEFAULT);
							errorInfo.putExtra("com.quaritec.djremix_thomasarya_viral.extra.ERROR_MESSAGE", message);
							errorInfo.putExtra("com.quaritec.djremix_thomasarya_viral.extra.FILE", key);
							broadcastManager.sendBroadcast(errorInfo);
						}
						else
							broadcastError();
					}
					// A download queued before a switch is still pending here, though the new
					// cache does not track its key.
					if (currentFile || isPending(key)) {
						// Remove from pending downloads list
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// Decrement realized activeDownloads
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Save changes and leave the foreground
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of loads. Plain loads come from loadFile, and their result is used only if
	 * the file is still current. Merge-and-delete loads come from mergeAndDeleteCache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quaritec.djremix_thomasarya_viral.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// Example: with "cur.dat" live, loading "old.dat" in this mode makes old's
					// registered map absorb the live entries, become live and be registered under
					// "cur.dat". Then "old.dat" is deleted in the background, marked not found and
					// unregistered. Nothing happens if no map is registered under the loaded name.
					if (intent.getBooleanExtra("com.quaritec.djremix_thomasarya_viral.extra.MERGE_AND_DELETE", false)) {
						if (!filename.equals(currentFilename)) {
							AudioCacheMap cache = getCache(filename);
							if (cache != null) {
								cache.deleteListener = deleteListener;
								cache.statusListener = statusListener;
								if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
									cache.mergeFrom(AudioCacheService.this.cache);
								AudioCacheService.this.cache = cache;
								registerCache(currentFilename, AudioCacheService.this.cache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory, which is where the loaded cache file is looked
								// for. The delete result is ignored.
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									// Perform delete in background
									FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public void onDeleted(boolean success) {}
									});
									deleter.execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								registerCache(filename, null);
								// Stamping a change marks the merged map dirty, so the next
								// saveIfChanged writes it under currentFilename.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else {
						// A load that finishes after the user switched away is ignored here.
						// Passing true merges entries added since the switch, including the empty
						// placeholder map made by switchCache, into the loaded map, provided a map
						// is registered under the name.
						if (filename.equals(currentFilename)) {
							switchCache(filename, true);
							if (filename.equals(pendingFilename))
								pendingFilename = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			}
			else if ("com.quaritec.djremix_thomasarya_viral.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.FILENAME");
				// Ignored unless it is the load this service is tracking.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.quaritec.djremix_thomasarya_viral.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.FILENAME");
				// A missing file in merge mode is marked not found, so later mergeAndDeleteCache
				// calls skip it. For a plain load, it becomes a generic error.
				if (intent.getBooleanExtra("com.quaritec.djremix_thomasarya_viral.extra.MERGE_AND_DELETE", false))
					markNotFound(AudioCacheService.this, filename);
				else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.quaritec.djremix_thomasarya_viral.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.FILENAME");
				// Errors in merge mode are dropped without any broadcast.
				if (!intent.getBooleanExtra("com.quaritec.djremix_thomasarya_viral.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Acts only on the result for savingFilename. Every outcome clears the save guard and then
	 * loads pendingFilename if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quaritec.djremix_thomasarya_viral.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Uses the start time, not the arrival time, as the existing comment in
					// hasUnsavedChanges describes.
					lastSaveTime = savingStartTime;
					Intent savedInfo = new Intent();
					savedInfo.setAction("com.quaritec.djremix_thomasarya_viral.AudioCache.broadcast.SAVED");
					savedInfo.addCategory(Intent.CATEGORY_DEFAULT);
					savedInfo.putExtra("com.quaritec.djremix_thomasarya_viral.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedInfo);
					savingFilename = "";
					// Load pending filename if it exists
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.quaritec.djremix_thomasarya_viral.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Cancelled and failed saves leave lastSaveTime unchanged, so hasUnsavedChanges
				// stays true and the next saveIfChanged tries again.
				String filename = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					// Load pending filename if it exists
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.quaritec.djremix_thomasarya_viral.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					// Load pending filename if it exists
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater for downloads recorded in a cache file other than the
	 * live one. Only keys that are still pending touch the pending set and the counter.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quaritec.djremix_thomasarya_viral.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// File has been added to the cache
				String key = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.PATH");
					if (intent.getBooleanExtra("com.quaritec.djremix_thomasarya_viral.extra.AUTOPLAY", false) &&
							intent.getParcelableExtra("com.quaritec.djremix_thomasarya_viral.extra.AUTOPLAY_INTENT") != null) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.quaritec.djremix_thomasarya_viral.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Example: a download queued under "a.dat", followed by a switch to "b.dat"
					// whose map does not track the key. The downloader receiver forwards it here
					// without removing it, so this decrement pairs with the increment from
					// enqueueDownload. If the key was already removed, only DOWNLOADED is
					// broadcast.
					if (isPending(key)) {
						// Remove from pending downloads list
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// Tell listeners that file has been downloaded
						broadcastDownloaded(key, path);
						// Decrement realized activeDownloads
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Save changes and leave the foreground
							saveIfChanged();
							stopForeground(true);
						}
					} else
						broadcastDownloaded(key, path);
				}
			} else if ("com.quaritec.djremix_thomasarya_viral.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// File add to cache has been cancelled
				String key = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.KEY");
				// Cancelled and failed updates send no broadcast. They only release the pending
				// key and the foreground count.
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						// Remove from pending downloads list
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// Decrement realized activeDownloads
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Save changes and leave the foreground
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.quaritec.djremix_thomasarya_viral.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// Adding the file to the cache failed
				String key = intent.getStringExtra("com.quaritec.djremix_thomasarya_viral.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						// Remove from pending downloads list
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// Decrement realized activeDownloads
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Save changes and leave the foreground
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
