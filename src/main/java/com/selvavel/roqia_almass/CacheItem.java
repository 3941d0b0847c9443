package com.selvavel.roqia_almass;

// TODO issue 8: plainest compiling form.
public class CacheItem {
	public static CacheItem empty() {
		return new CacheItem();
	}
}
