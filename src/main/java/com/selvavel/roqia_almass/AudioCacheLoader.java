/*
 * Runs on the IntentService worker thread. It sizes a byte array from the file's length and fills
 * it with readFully. It then unmarshalls the bytes into a Parcel and rebuilds the map through
 * AudioCacheMap.CREATOR. Any exception along the way, such as a missing file, a short read or a
 * bad status name, becomes ERROR. The parcel is recycled in every case.
 */
package com.selvavel.roqia_almass;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;

/**
 * Reads the map that AudioCacheSaver wrote to the app's private file FILENAME and broadcasts it as
 * AUDIO_CACHE in LOADED, or ERROR when the file is missing, unreadable or not such a map. Both carry
 * FILENAME. Nothing can cancel a load, so CANCELLED is not sent.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		String fn = intent.getStringExtra("com.selvavel.roqia_almass.extra.FILENAME");
		Intent broadcast;
		Parcel parcel = Parcel.obtain();
		try {
			// A missing file has length 0. openFileInput then throws FileNotFoundException, which
			// ends in ERROR.
			byte[] data = new byte[(int)getFileStreamPath(fn).length()];
			DataInputStream in = new DataInputStream(openFileInput(fn));
			try {
				in.readFully(data);
			}
			finally {
				in.close();
			}
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the position at the end of the data, so it is reset here;
			// otherwise CREATOR would read nothing valid.
			parcel.setDataPosition(0);
			AudioCacheMap cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			broadcast = new Intent("com.selvavel.roqia_almass.AudioCacheLoader.broadcast.LOADED");
			broadcast.putExtra("com.selvavel.roqia_almass.extra.AUDIO_CACHE", cache);
		}
		catch(Exception e) {
			broadcast = new Intent("com.selvavel.roqia_almass.AudioCacheLoader.broadcast.ERROR");
		}
		finally {
			parcel.recycle();
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// FILENAME is added outside the try, so ERROR carries it too. AudioCacheLoaderReceiver
		// drops any result without a matching name.
		broadcast.putExtra("com.selvavel.roqia_almass.extra.FILENAME", fn);
		sendBroadcast(broadcast);
	}
}
