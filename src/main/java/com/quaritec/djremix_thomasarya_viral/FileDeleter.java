/*
 * One-shot task: execute it with one path, the delete runs on a background thread, and the
 * callback, if set, gets the result on the main thread.
 */
package com.quaritec.djremix_thomasarya_viral;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result back on it.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; the result is false when the file is missing or could not
		// be deleted.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null)
			callback.onDeleted(success);
	}
}
