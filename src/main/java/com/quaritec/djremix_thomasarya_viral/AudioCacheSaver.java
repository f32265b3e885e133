/*
 * Saves a registered audio cache map to app-private storage as a foreground service and reports
 * the outcome by local broadcast. onStartCommand goes foreground before each request is queued.
 * onHandleIntent writes the map AudioCacheService holds under the filename. onDestroy sets
 * stopped, so requests still queued report CANCELLED.
 */
package com.quaritec.djremix_thomasarya_viral;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file, then broadcasts SAVED, ERROR or
 * CANCELLED. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

	private static final String PREFIX = "com.quaritec.djremix_thomasarya_viral.";
	private volatile boolean stopped;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService must enter the foreground at once; this one
	 * shows on AudioCacheService's "audio_cache" channel.
	 */
	static void showNotification(Service service) {
		// The saver and the updater share this notification id, so a later call replaces the
		// notification instead of adding one.
		service.startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setContentTitle(service.getString(R.string.status_saving))
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.setOngoing(true).setShowWhen(false).build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		showNotification(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// Stays ERROR when no map is registered under the name or the write throws.
		String result = "ERROR";
		if (stopped)
			result = "CANCELLED";
		else if (map != null) {
			// MODE_PRIVATE replaces any earlier save of the same name in full.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.write(out);
				result = "SAVED";
			} catch (IOException e) {
			}
		}
		// The result word picks the action, so receivers filter on SAVED, ERROR or CANCELLED
		// separately.
		Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}
}
