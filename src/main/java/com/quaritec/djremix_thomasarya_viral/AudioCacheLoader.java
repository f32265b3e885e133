/*
 * Loads a saved audio cache map on a worker thread and reports how it went by local broadcast.
 * onHandleIntent reads the named private file into a fresh map sized by AudioCacheService,
 * registers the map only when every record was read, and always broadcasts one result with the
 * filename and the request's MERGE_AND_DELETE flag. onDestroy sets the shared stopped flag, which
 * the read checks between records.
 */
package com.quaritec.djremix_thomasarya_viral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads the cache map saved under FILENAME and registers it with AudioCacheService under that
 * name, then broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 */
public class AudioCacheLoader extends IntentService {

	private static final String PREFIX = "com.quaritec.djremix_thomasarya_viral.";
	// Set when the service is stopped, which ends a read in progress
	private final AtomicBoolean stopped = new AtomicBoolean();

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result;
		// With no delete listener, records evicted while a large file is read lose their files
		// without notice.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (InputStream in = openFileInput(filename)) {
			if (map.read(in, stopped)) {
				AudioCacheService.registerCache(filename, map);
				result = "LOADED";
			}
			else
				result = "CANCELLED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
		// Passed through as received, defaulting to false, so the receiver decides whether to
		// merge the loaded map.
		broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
				intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		stopped.set(true);
		super.onDestroy();
	}
}
