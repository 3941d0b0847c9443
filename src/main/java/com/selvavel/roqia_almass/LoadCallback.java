/*
 * Holds the receiver rather than the service and reads receiver.service at each change, so every
 * change goes to whatever service that field holds at that moment.
 */
package com.selvavel.roqia_almass;

/**
 * The listener of a map that AudioCacheLoader has read back: every status change is broadcast by the
 * service that took the map.
 */
public class LoadCallback implements AudioCacheListener {
	final AudioCacheLoaderReceiver receiver;
	public LoadCallback(AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}
	public void onStatusChanged(String uri, CacheStatus status) {
		receiver.service.broadcastStatusChange(uri, status);
	}
}
