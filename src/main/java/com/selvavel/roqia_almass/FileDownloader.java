package com.selvavel.roqia_almass;

import android.app.IntentService;
import android.content.Intent;

// TODO issue 8: plainest compiling form.
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
