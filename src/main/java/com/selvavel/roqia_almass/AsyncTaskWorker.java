package com.selvavel.roqia_almass;

import android.os.AsyncTask;

// TODO issue 8: plainest compiling form.
public class AsyncTaskWorker extends AsyncTask<String, Void, Boolean> {
	public AsyncTaskWorker(DownloadCallback callback) {
	}
	@Override
	protected Boolean doInBackground(String... files) {
		return false;
	}
}
