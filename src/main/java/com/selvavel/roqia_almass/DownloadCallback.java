/*
 * Applies the outcome of deleting a cached file to the service named at construction, reporting on
 * the uri and file it was given. Availability is cleared before the status changes, so whatever
 * reacts to READY already sees the file as gone.
 */
package com.selvavel.roqia_almass;

/**
 * Takes the result of deleting a cached file: the entry stays in the cache, no longer available and
 * READY to be downloaded again, and DELETED is broadcast; a failure is broadcast as an ERROR.
 */
public class DownloadCallback {
	private final AudioCacheService service;
	private final String uri;
	private final String file;
	public DownloadCallback(AudioCacheService service, String uri, String file) {
		this.service = service;
		this.uri = uri;
		this.file = file;
	}
	void onResult(boolean deleted) {
		if(deleted) {
			service.setAvailable(uri, false);
			service.setStatus(uri, CacheStatus.READY);
			service.broadcastDeleted(uri, file);
		}
		else {
			service.broadcastErrorMessage(uri, "Could not delete " + file);
		}
	}
}
