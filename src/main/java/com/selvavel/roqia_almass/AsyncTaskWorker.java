/*
 * Deletes the file named by files[0] on a background thread. The boolean result goes to
 * callback.onResult on the main thread.
 */
package com.selvavel.roqia_almass;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread and hands the result to its DownloadCallback on the
 * main thread.
 */
public class AsyncTaskWorker extends AsyncTask<String, Void, Boolean> {
	private final DownloadCallback callback;
	public AsyncTaskWorker(DownloadCallback callback) {
		this.callback = callback;
	}
	@Override
	protected Boolean doInBackground(String... files) {
		// File.delete returns false instead of throwing when the file is missing or cannot be
		// removed.
		return new File(files[0]).delete();
	}
	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onResult(deleted);
	}
}
