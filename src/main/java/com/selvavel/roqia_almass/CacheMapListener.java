/*
 * Forwards each cache status change, with its uri, straight to the service's broadcastStatusChange
 * and keeps no state of its own.
 */
package com.selvavel.roqia_almass;

/**
 * The listener that AudioCacheService gives its own cache map: every status change is broadcast.
 */
public class CacheMapListener implements AudioCacheListener {
	final AudioCacheService service;
	public CacheMapListener(AudioCacheService service) {
		this.service = service;
	}
	public void onStatusChanged(String uri, CacheStatus status) {
		service.broadcastStatusChange(uri, status);
	}
}
