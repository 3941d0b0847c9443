package com.selvavel.roqia_almass;

// TODO issue 8: plainest compiling form.
public class DownloadCallback {
	public DownloadCallback(AudioCacheService service, String uri, String file) {
	}
}
