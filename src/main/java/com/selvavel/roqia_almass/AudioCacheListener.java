/*
 * AudioCacheMap.setStatus calls this after it stores each new status.
 */
package com.selvavel.roqia_almass;

/**
 * Told of every status change in the audio cache.
 */
public interface AudioCacheListener {
	void onStatusChanged(String uri, CacheStatus status);
}
