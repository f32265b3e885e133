/*
 * Runs download requests one at a time on the IntentService worker thread, in arrival order.
 * onHandleIntent opens FROM_URI, checks the HTTP code and the content type, and copies the body to
 * TO_PATH, sending progress through the local broadcast manager. A cancel is caught in
 * onStartCommand on the main thread and recorded in cancelTimes. The worker checks cancelTimes
 * before it connects and between chunks. Every broadcast carries all of the request's extras, so a
 * receiver can match a result to its request by FROM_URI or TO_PATH. On a cancel or an error the
 * target file is deleted.
 */
package com.quaritec.djremix_thomasarya_viral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR with the request's extras.
 */
public class FileDownloader extends IntentService {

	private static final String PREFIX = "com.quaritec.djremix_thomasarya_viral.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final long PROGRESS_INTERVAL_MILLIS = 200;

	/**
	 * Time of the latest cancel for each key, written on the main thread: a request for that key
	 * made up to then is skipped, or stops while it runs.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Taken here, on the main thread, so that it reaches a download that is running
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The URI is the cancel key, so one cancel covers every queued or running download of
			// that URI stamped at or before the cancel time. A cancel with no TIMESTAMP takes the
			// current time.
			String key = intent.getStringExtra(PREFIX + "extra.FROM_URI");
			if (key != null)
				cancelTimes.put(key, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
		}
		// The cancel is queued too, and onHandleIntent ignores it
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A request counts as cancelled when its timestamp is at or before the latest cancel for its
	 * key. For example, a cancel at 5000 covers requests stamped 4000 and 5000 but not 5001, so a
	 * URI requested again after a cancel still downloads. A request without TIMESTAMP counts as
	 * stamped 0 and is covered by any cancel.
	 */
	private boolean isCancelled(String key, long timestamp) {
		Long cancelTime = cancelTimes.get(key);
		return cancelTime != null && timestamp <= cancelTime;
	}

	/**
	 * The request's extras go in first and the added extras after, so a key present in both takes
	 * the added value. Intent filters match only if they list every category of the intent, so
	 * receivers must include CATEGORY_DEFAULT.
	 */
	private void broadcast(Intent request, String name, Intent extras) {
		Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (request.getExtras() != null)
			intent.putExtras(request.getExtras());
		if (extras != null)
			intent.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents were already recorded in onStartCommand; they reach this point only
		// because they pass through the same queue.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		String key = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0L);
		File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
		// A cancel that arrived while this request waited in the queue ends it before any
		// connection is made, and deletes whatever is at TO_PATH.
		if (isCancelled(key, timestamp)) {
			file.delete();
			broadcast(intent, "CANCELLED", null);
			return;
		}
		broadcast(intent, "DOWNLOADING", null);
		boolean cancelled = false;
		URLConnection connection = null;
		try {
			connection = new URL(key).openConnection();
			String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// Non-HTTP URLs skip the status check. For HTTP, any code outside 200–299 becomes an
			// ERROR whose message looks like "HTTP 404 Not Found".
			if (connection instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) connection).getResponseCode();
				if (code < 200 || code > 299)
					throw new IOException("HTTP " + code + " " + ((HttpURLConnection) connection).getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters are stripped and the type is lowercased before the lookup, so "Text/HTML;
			// charset=utf-8" is looked up as "text/html". List entries must therefore be lowercase
			// and have no parameters.
			if (type != null && unacceptableTypes != null
					&& unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				throw new IOException("Unacceptable content type " + type);
			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long done = 0;
				long lastReport = 0;
				// A chunk read after a cancel is dropped rather than written, and the loop exits
				// at once.
				for (int count; (count = in.read(buffer)) > 0; ) {
					if (isCancelled(key, timestamp)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					long now = System.currentTimeMillis();
					// lastReport starts at 0, so the first chunk always reports. After that,
					// chunks within 200 ms of the last report send nothing: reports go out at 0 ms
					// and 250 ms, but not at 120 ms.
					if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
						lastReport = now;
						Intent progress = new Intent();
						progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
						progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
						broadcast(intent, "PROGRESS", progress);
					}
				}
			}
			// The streams are already closed here, so a receiver of DOWNLOADED finds the whole
			// file.
			if (cancelled) {
				file.delete();
				broadcast(intent, "CANCELLED", null);
			}
			else
				broadcast(intent, "DOWNLOADED", null);
		} catch (IOException e) {
			// Any I/O failure ends up here, including a malformed URL, a rejected code or type, or
			// a broken connection, and the partial file is deleted.
			file.delete();
			Intent error = new Intent();
			error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
			broadcast(intent, "ERROR", error);
		} finally {
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection) connection).disconnect();
		}
	}
}
