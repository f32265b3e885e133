/*
 * Told by AudioCacheMap.setStatus whenever a key's status really changes.
 */
package com.quaritec.djremix_thomasarya_viral;

public interface CacheListener {
	void onStatusChanged(String key, CacheItem.Status status);
}
