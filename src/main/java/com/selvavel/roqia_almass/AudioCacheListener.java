package com.selvavel.roqia_almass;

// TODO issue 8: plainest compiling form.
public interface AudioCacheListener {
	void onStatusChanged(String uri, CacheStatus status);
}
