package com.selvavel.roqia_almass;

// TODO issue 8: plainest compiling form.
public class LoadCallback implements AudioCacheListener {
	final AudioCacheService$AudioCacheLoaderReceiver receiver;
	public LoadCallback(AudioCacheService$AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}
	public void onStatusChanged(String uri, CacheStatus status) {
		receiver.service.broadcastStatusChange(uri, status);
	}
}
