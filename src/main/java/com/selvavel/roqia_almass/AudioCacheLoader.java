package com.selvavel.roqia_almass;

import android.app.IntentService;
import android.content.Intent;

// TODO issue 8: plainest compiling form.
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
