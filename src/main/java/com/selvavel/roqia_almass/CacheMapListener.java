package com.selvavel.roqia_almass;

// TODO issue 8: plainest compiling form.
public class CacheMapListener implements AudioCacheListener {
	final AudioCacheService service;
	public CacheMapListener(AudioCacheService service) {
		this.service = service;
	}
	public void onStatusChanged(String uri, CacheStatus status) {
		service.broadcastStatusChange(uri, status);
	}
}
