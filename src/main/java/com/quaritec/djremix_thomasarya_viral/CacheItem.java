/*
 * Mutable fields with defaults of no file path, READY, zero progress and not downloaded, which is
 * exactly what empty() returns.
 */
package com.quaritec.djremix_thomasarya_viral;

/**
 * The record the audio cache keeps for one key.
 */
public class CacheItem {

	public enum Status {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

	public String filePath = "";
	public Status status = Status.READY;
	public int progress;
	public boolean downloaded;

	static CacheItem empty() {
		return new CacheItem();
	}
}
