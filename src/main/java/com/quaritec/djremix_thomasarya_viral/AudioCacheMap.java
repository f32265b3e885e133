/*
 * Keeps per-key cache records in access order under a size cap, and saves and loads them in a
 * binary format. The LinkedHashMap runs in access order, so every get or put through item, getItem
 * or isCached moves that key to the end. Once the size exceeds capacity, removeEldestEntry evicts
 * from the front, deletes that record's file and tells deleteListener. Setters create a record on
 * first use. write and read must agree on field order. statusListener hears only real status
 * changes, and it is called outside the lock.
 */
package com.quaritec.djremix_thomasarya_viral;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The cache's records by key (a download URL), least recently used first. Past the capacity the
 * eldest record is dropped and its file deleted. The saver, loader and updater threads read and
 * write maps too, so every access holds the map's lock.
 */
public class AudioCacheMap {

	interface Listener {
		void onFileDeleted(String key, String path, boolean deleted);
	}

	/**
	 * With capacity 0 every put evicts at once, so this map always stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	// First entry of a saved map, telling it apart from other files
	private static final String FORMAT = "AudioCacheMap 1";

	/**
	 * Told of status changes by setStatus; null means nobody listens.
	 */
	CacheListener statusListener;
	Listener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	AudioCacheMap(final int capacity, Listener deleteListener) {
		this.deleteListener = deleteListener;
		// Access order (true) makes the least recently used key the eldest; a plain get counts as
		// use.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Example: with capacity 2, the third put makes size 3 > 2, so the eldest record
				// goes.
				if (size() <= capacity)
					return false;
				File file = new File(eldest.getValue().filePath);
				// An empty path means no file was ever set, so nothing is deleted and the listener
				// is not called; the record is dropped either way.
				if (eldest.getValue().filePath.length() > 0 && file.exists()) {
					boolean deleted = file.delete();
					Listener listener = AudioCacheMap.this.deleteListener;
					if (listener != null)
						listener.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
				}
				return true;
			}
		};
	}

	/**
	 * Callers hold the lock; a missing key gets a default record so a setter can run before the
	 * key is tracked, and that put may evict the eldest.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A fresh default record rather than null, so callers can read fields directly; changes to
		// it are not stored.
		return item != null ? item : CacheItem.empty();
	}

	String getFilePath(String key) {
		return getItem(key).filePath;
	}

	String getFileName(String key) {
		return new File(getFilePath(key)).getName();
	}

	CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	void setStatus(String key, CacheItem.Status status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = item(key);
			// Decided under the lock; the listener is called after the lock is released, so the
			// callback runs without holding the map.
			changed = item.status != status;
			item.status = status;
		}
		CacheListener listener = statusListener;
		if (changed && listener != null)
			listener.onStatusChanged(key, status);
	}

	synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	/**
	 * Two separately locked steps, so another thread may see the new progress before the new
	 * status.
	 */
	void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	synchronized void setFilePath(String key, String path) {
		item(key).filePath = path;
	}

	/**
	 * A new file path in the cache folder, keeping the key's file extension.
	 */
	String createTempPath(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1);
		// Example: a key ending in song.mp3 gives .mp3; a name without a dot, or with more than
		// five word characters after it, gets no extension.
		String extension = name.matches(".*\\.\\w{1,5}") ? name.substring(name.lastIndexOf('.')) : "";
		// The random UUID keeps file names unique even when two keys end in the same name.
		return new File(getDirectory(), UUID.randomUUID() + extension).getPath();
	}

	/**
	 * A folder under the app's cache folder, which Android hands every app as java.io.tmpdir.
	 */
	String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * The other map's records join this one; for a key in both, the other's record wins.
	 */
	void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> entries;
		synchronized (other) {
			// Copied under the other map's lock alone, so the two locks are never held together,
			// even when two maps merge into each other at once.
			entries = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			// putAll counts as access, so merged keys become the most recent and may push this
			// map's older records out, deleting their files.
			items.putAll(entries);
		}
	}

	/**
	 * After the format tag and count, each record is key, path, status name, progress, downloaded,
	 * in LRU order, so a reloaded map keeps the same order; out is flushed, not closed.
	 */
	synchronized void write(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
		data.writeUTF(FORMAT);
		data.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			data.writeUTF(entry.getKey());
			data.writeUTF(entry.getValue().filePath);
			data.writeUTF(entry.getValue().status.name());
			data.writeInt(entry.getValue().progress);
			data.writeBoolean(entry.getValue().downloaded);
		}
		data.flush();
	}

	/**
	 * Adds the records of a map that write saved. Returns false when stop was set before the end.
	 */
	boolean read(InputStream in, AtomicBoolean stop) throws IOException {
		DataInputStream data = new DataInputStream(new BufferedInputStream(in));
		if (!FORMAT.equals(data.readUTF()))
			throw new IOException("Not an audio cache file");
		// A count of zero or less reads no records and returns true.
		for (int count = data.readInt(); count > 0; count--) {
			// Checked once per record, so a stop lands between records and those already put stay
			// in the map.
			if (stop.get())
				return false;
			String key = data.readUTF();
			CacheItem item = new CacheItem();
			item.filePath = data.readUTF();
			try {
				// An unknown status name is reported as a bad file rather than as an unchecked
				// exception.
				item.status = CacheItem.Status.valueOf(data.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
			item.progress = data.readInt();
			item.downloaded = data.readBoolean();
			// Only the put is locked, so other threads can use the map between records of a long
			// read.
			synchronized (this) {
				items.put(key, item);
			}
		}
		return true;
	}
}
