package com.selvavel.roqia_almass;

import android.os.Parcel;
import android.os.Parcelable;

// TODO issue 8: plainest compiling form.
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	public AudioCacheMap() {
	}
	public void setProgress(String uri, int progress) {
	}
	public boolean contains(String uri) {
		return false;
	}
	public String getPath(String uri) {
		return "";
	}
	public String getCacheFolder() {
		return "";
	}
	public CacheItem getItem(String uri) {
		return CacheItem.empty();
	}
	public void setItemState(String path, int id, CacheStatus status) {
	}
	public String getTempPath(String uri) {
		return "";
	}
	public String createPath(String uri) {
		return "";
	}
	public boolean isCached(String uri) {
		return false;
	}
	public CacheStatus getStatus(String uri) {
		return CacheStatus.NONE;
	}
	public void setStatus(String uri, CacheStatus status) {
	}
	public void setAvailable(String uri, boolean available) {
	}
	public void setPath(String uri, String path) {
	}
	public void setListener(AudioCacheListener listener) {
	}
	public int describeContents() {
		return 0;
	}
	public void writeToParcel(Parcel out, int flags) {
	}
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		public AudioCacheMap createFromParcel(Parcel in) {
			return new AudioCacheMap();
		}
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
