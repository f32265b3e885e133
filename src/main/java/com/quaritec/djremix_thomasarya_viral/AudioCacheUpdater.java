/*
 * Marks one key as downloaded in a named cache file, running as a foreground service. It takes the
 * map AudioCacheService has registered under the filename, or else loads one from the file. It
 * sets the key's path, downloaded flag and DOWNLOADED status, writes the whole map back, and
 * broadcasts the result with all the request's extras. onDestroy sets stopped, which ends a load
 * and turns the request into CANCELLED.
 */
package com.quaritec.djremix_thomasarya_viral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records a finished download in a cache file that is not the service's current one: the map
 * registered under AUDIO_CACHE_FILENAME, else the one saved in that file, is updated and saved.
 * Broadcasts SAVED, ERROR or CANCELLED with the request's extras. Started with
 * startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String PREFIX = "com.quaritec.djremix_thomasarya_viral.";
	private final AtomicBoolean stopped = new AtomicBoolean();

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.showNotification(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped with no broadcast.
		if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				try (InputStream in = openFileInput(filename)) {
					// The read's result is not used here; a stop is caught by the check below
					// instead.
					map.read(in, stopped);
				} catch (FileNotFoundException e) {
					// No file yet: the new map starts it
				}
			}
			// Checked after loading, so a partly read map is never written over the file.
			if (stopped.get())
				result = "CANCELLED";
			else {
				map.setFilePath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
				map.setDownloaded(key, true);
				// Through setStatus, so a registered map's status listener hears of the change.
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
					map.write(out);
				}
				result = "SAVED";
			}
		} catch (IOException e) {
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every extra lets the receiver match the result to its key, path and file.
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		stopped.set(true);
		super.onDestroy();
	}
}
