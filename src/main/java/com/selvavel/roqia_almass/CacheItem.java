/*
 * A plain mutable record with no logic; empty() gives the defaults: an empty path, status NONE,
 * not available, progress and id zero.
 */
package com.selvavel.roqia_almass;

/**
 * One entry of the audio cache: the path of its file, the state of its download, whether that file
 * is there to play, the saved playing position, and the id that setItemState gives it.
 */
public class CacheItem {
	String path = "";
	CacheStatus status = CacheStatus.NONE;
	boolean available;
	int progress;
	int id;
	public static CacheItem empty() {
		return new CacheItem();
	}
}
