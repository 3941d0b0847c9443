/*
 * Downloads one file per intent, one at a time, on the IntentService's worker thread. The body
 * goes into a temporary file that is renamed into place only when it is complete. Cancel intents
 * are taken in onStartCommand on the main thread, where they set a volatile flag that the copy
 * loop checks between reads. The downloading field limits a cancel to the uri currently in
 * progress. Every result goes out as a broadcast built by broadcast() or sendError().
 */
package com.selvavel.roqia_almass;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, asking for ACCEPT_HEADER and refusing a response whose type is
 * one of UNACCEPTABLE_MIME_TYPES. The body goes to TO_PATH + TEMP_SUFFIX first and is moved to
 * TO_PATH when it is complete. Broadcasts DOWNLOADING (FROM_URI, TO_PATH) once the response is
 * accepted, then DOWNLOADED (FROM_URI, TO_PATH, AUTOPLAY echoed), CANCELLED (FROM_URI) or ERROR
 * (FROM_URI, ERROR_MESSAGE); after CANCELLED and ERROR nothing is left at either path.
 */
public class FileDownloader extends IntentService {
	static final String TEMP_SUFFIX = ".part";
	private static final String ACTION_CANCEL = "com.selvavel.roqia_almass.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.selvavel.roqia_almass.FileDownloader.broadcast.";
	private static final String EXTRA = "com.selvavel.roqia_almass.extra.";
	/**
	 * The uri being downloaded, and whether a cancel has come for it.
	 */
	private volatile String downloading;
	private volatile boolean cancelled;
	public FileDownloader() {
		super("FileDownloader");
	}
	/**
	 * A cancel comes here on the main thread while onHandleIntent downloads on the service's own
	 * thread, so it is taken here. It is still queued, to be ignored there, so that the service
	 * stops once it has handled its last intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			// A cancel for a uri still waiting in the queue, or for one not being downloaded at
			// all, does nothing; only the download in progress can be stopped.
			if(uri != null && uri.equals(downloading))
				cancelled = true;
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if(ACTION_CANCEL.equals(intent.getAction()))
			return;
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		String path = intent.getStringExtra(EXTRA + "TO_PATH");
		String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
		ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
		File temp = new File(path + TEMP_SUFFIX);
		// The flag is reset for each intent, so a cancel aimed at the previous download never
		// carries over to this one.
		cancelled = false;
		downloading = uri;
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
			try {
				if(accept != null)
					connection.setRequestProperty("Accept", accept);
				int code = connection.getResponseCode();
				// Any final status other than 200, 206 included, ends in ERROR before anything is
				// written to disk.
				if(code != HttpURLConnection.HTTP_OK) {
					sendError(uri, "HTTP " + code + " " + connection.getResponseMessage());
					return;
				}
				// "text/html; charset=utf-8" is a text/html
				String type = connection.getContentType();
				// Only the media type before any ';' is compared, trimmed and lower-cased, so the
				// refused list must hold lower-case types; a response with no Content-Type is
				// never refused.
				if(type != null && refused != null
						&& refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
					sendError(uri, "Refused content type " + type);
					return;
				}
				// DOWNLOADING goes out only after the status and type checks pass, so a rejected
				// response produces an ERROR with no DOWNLOADING before it.
				Intent downloadingIntent = broadcast("DOWNLOADING", uri);
				downloadingIntent.putExtra(EXTRA + "TO_PATH", path);
				sendBroadcast(downloadingIntent);
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[8192];
					int n;
					// cancelled is tested before each read, so a cancel takes effect after at most
					// one more 8192-byte buffer, or once a blocking read returns.
					while(!cancelled && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				}
				finally {
					out.close();
					in.close();
				}
			}
			finally {
				connection.disconnect();
			}
			// A cancel that arrives after the last read still deletes the complete temp file and
			// reports CANCELLED, not DOWNLOADED.
			if(cancelled) {
				temp.delete();
				sendBroadcast(broadcast("CANCELLED", uri));
			}
			else if(temp.renameTo(new File(path))) {
				Intent downloaded = broadcast("DOWNLOADED", uri);
				downloaded.putExtra(EXTRA + "TO_PATH", path);
				// AUTOPLAY is echoed from the request intent, or false when the request had none.
				downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
				sendBroadcast(downloaded);
			}
			else {
				temp.delete();
				sendError(uri, "Could not move the download to " + path);
			}
		}
		catch(IOException e) {
			// Malformed URLs, connection failures and write errors all arrive as IOException; the
			// temp file is removed, whether it exists or not, and the exception text becomes the
			// message.
			temp.delete();
			sendError(uri, e.toString());
		}
		finally {
			// Cleared on every exit, the early returns included, so a later cancel for this uri is
			// ignored.
			downloading = null;
		}
	}
	/**
	 * Every broadcast carries the default category and the source uri under FROM_URI; its action
	 * is the BROADCAST prefix plus the result name.
	 */
	private Intent broadcast(String name, String uri) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", uri);
		return intent;
	}
	private void sendError(String uri, String message) {
		Intent intent = broadcast("ERROR", uri);
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}
