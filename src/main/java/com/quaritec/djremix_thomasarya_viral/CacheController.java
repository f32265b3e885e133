/*
 * Bound clients reach the audio cache service only through this interface, which the cache
 * connection casts the service to. The per-key setters and getters match AudioCacheMap's methods
 * of the same names. switchFile and mergeAndDeleteCache act on whole cache files, named by file.
 */
package com.quaritec.djremix_thomasarya_viral;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService can ask of the audio cache. Keys are download URLs.
 */
public interface CacheController {
	void setProgress(String key, int progress);

	void setProgressAndStatus(String key, int progress, CacheItem.Status status);

	void setStatus(String key, CacheItem.Status status);

	void setDownloaded(String key, boolean downloaded);

	boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

	String getCacheDirectory();

	void mergeAndDeleteCache(String filename);

	void switchFile(String filename);

	boolean downloadFile(String key);

	void cancelDownload(String key);

	boolean deleteFile(String key);

	CacheItem getCacheItem(String key);

	boolean isTracked(String key);

	boolean isCached(String key);

	String getFilePath(String key);

	String getCacheFileName(String key);
}
