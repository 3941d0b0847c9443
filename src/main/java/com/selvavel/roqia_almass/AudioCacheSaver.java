package com.selvavel.roqia_almass;

import android.app.IntentService;
import android.content.Intent;

// TODO issue 8: plainest compiling form.
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
