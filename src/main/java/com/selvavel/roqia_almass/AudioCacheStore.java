/*
 * Implemented by AudioCacheMap. Entries are keyed by uri, except setItemState, which finds entries
 * by file path. createPath only names a new file without recording it. setStatus is what reaches
 * the single listener set with setListener.
 */
package com.selvavel.roqia_almass;

/**
 * The audio cache as AudioCacheService sees it: uri -> entry (path, status, availability, progress)
 * and the folder where the cached files live.
 */
public interface AudioCacheStore {
	void setProgress(String uri, int progress);
	boolean contains(String uri);
	String getPath(String uri);
	String getCacheFolder();
	CacheItem getItem(String uri);
	void setItemState(String path, int id, CacheStatus status);
	String getTempPath(String uri);
	String createPath(String uri);
	boolean isCached(String uri);
	CacheStatus getStatus(String uri);
	void setStatus(String uri, CacheStatus status);
	void setAvailable(String uri, boolean available);
	void setPath(String uri, String path);
	void setListener(AudioCacheListener listener);
}
