/*
 * Marshals the map's parcel to bytes and writes them with openFileOutput in private mode, which
 * replaces any earlier content. AudioCacheLoader unmarshalls the same layout. Only IOException
 * becomes ERROR. The parcel is recycled either way, and FILENAME goes back so
 * AudioCacheSaverReceiver can match the result.
 */
package com.selvavel.roqia_almass;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME, as the bytes of its parcel, and
 * broadcasts SAVED or ERROR with FILENAME. Nothing can cancel a save, so CANCELLED is not sent.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		String fn = intent.getStringExtra("com.selvavel.roqia_almass.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.selvavel.roqia_almass.extra.AUDIO_CACHE");
		String result = "SAVED";
		Parcel parcel = Parcel.obtain();
		try {
			// AUDIO_CACHE must be present. A null map throws NullPointerException here, which the
			// IOException catch does not turn into ERROR.
			cache.writeToParcel(parcel, 0);
			FileOutputStream out = openFileOutput(fn, MODE_PRIVATE);
			try {
				out.write(parcel.marshall());
			}
			finally {
				out.close();
			}
		}
		catch(IOException e) {
			result = "ERROR";
		}
		finally {
			parcel.recycle();
		}
		// The suffix SAVED or ERROR completes the exact action strings that
		// AudioCacheSaverReceiver compares.
		Intent broadcast = new Intent("com.selvavel.roqia_almass.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.selvavel.roqia_almass.extra.FILENAME", fn);
		sendBroadcast(broadcast);
	}
}
