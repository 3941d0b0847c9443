/*
 * Keeps one CacheItem per uri in a HashMap. Writes create the entry through item(), while reads
 * through getItem fall back to CacheItem.empty() and add nothing. setStatus is the only setter
 * that notifies the listener. writeToParcel and CREATOR must use the same order: folder, count,
 * then per entry the key, path, status name, available, progress and id. Changing one side without
 * the other breaks files that are already saved.
 */
package com.selvavel.roqia_almass;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: uri -> CacheItem, and the folder where the cached files live. It is parcelled
 * whole to AudioCacheSaver and comes back whole from AudioCacheLoader; the listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	/**
	 * One shared instance that is still writable, so anything stored through it is seen by every
	 * holder of EMPTY.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private final String folder;
	private AudioCacheListener listener;
	/**
	 * The files go to the app's own folder on external storage, Android/data/<package>/cache/audio,
	 * which a map built without a Context can name.
	 */
	public AudioCacheMap() {
		this(new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.selvavel.roqia_almass/cache/audio").getPath());
	}
	private AudioCacheMap(String folder) {
		this.folder = folder;
	}
	/**
	 * The entry of uri, added when it is not there yet.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if(item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}
	public void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}
	public boolean contains(String uri) {
		return items.containsKey(uri);
	}
	public String getPath(String uri) {
		return getItem(uri).path;
	}
	public String getCacheFolder() {
		return folder;
	}
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// Unknown uris read from CacheItem.empty() instead of adding an entry.
		return item != null ? item : CacheItem.empty();
	}
	/**
	 * Gives the id and the status to the entry whose file is at path.
	 */
	public void setItemState(String path, int id, CacheStatus status) {
		// Scans every entry, so the cost grows with the cache. Every entry whose path equals path
		// gets the id and the status, and each one notifies the listener.
		for(Map.Entry<String, CacheItem> e : items.entrySet()) {
			if(e.getValue().path.equals(path)) {
				e.getValue().id = id;
				// This works inside the loop only because the key already exists. item() then adds
				// nothing, and a new entry would make the iterator throw
				// ConcurrentModificationException.
				setStatus(e.getKey(), status);
			}
		}
	}
	/**
	 * Where FileDownloader writes the file of uri before it moves it to the entry's path.
	 */
	public String getTempPath(String uri) {
		String path = getPath(uri);
		// Example: path "/x/abc" gives "/x/abc" followed by TEMP_SUFFIX. An entry whose path is
		// empty gives "", meaning no temp file.
		return path.length() > 0 ? path + FileDownloader.TEMP_SUFFIX : "";
	}
	/**
	 * A new file path in the cache folder, not yet used by any entry.
	 */
	public String createPath(String uri) {
		// uri is not used and nothing is stored. Each call returns a new random UUID name, so the
		// caller must record it with setPath.
		return new File(folder, UUID.randomUUID().toString()).getPath();
	}
	/**
	 * True when the entry has a file that is available.
	 */
	public boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		// All three must hold: the entry exists, it is marked available, and its path is not
		// empty.
		return item != null && item.available && item.path.length() > 0;
	}
	public CacheStatus getStatus(String uri) {
		return getItem(uri).status;
	}
	public void setStatus(String uri, CacheStatus status) {
		item(uri).status = status;
		// The listener is null on a map made by CREATOR until setListener is called; until then
		// changes are stored silently.
		if(listener != null)
			listener.onStatusChanged(uri, status);
	}
	public void setAvailable(String uri, boolean available) {
		item(uri).available = available;
	}
	public void setPath(String uri, String path) {
		item(uri).path = path;
	}
	public void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}
	public int describeContents() {
		return 0;
	}
	/**
	 * The listener is not written, so it never survives a parcel.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(folder);
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeString(e.getKey());
			out.writeString(item.path);
			// The status is stored by name. Renaming a CacheStatus constant makes valueOf throw
			// when an older file is read, and AudioCacheLoader reports that as ERROR.
			out.writeString(item.status.name());
			out.writeInt(item.available ? 1 : 0);
			out.writeInt(item.progress);
			out.writeInt(item.id);
		}
	}
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		public AudioCacheMap createFromParcel(Parcel in) {
			// The private constructor keeps the stored folder instead of recomputing the external
			// storage path.
			AudioCacheMap map = new AudioCacheMap(in.readString());
			// Counts down from the stored size, so a count of 0 yields an empty map.
			for(int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.item(in.readString());
				item.path = in.readString();
				item.status = CacheStatus.valueOf(in.readString());
				item.available = in.readInt() != 0;
				item.progress = in.readInt();
				item.id = in.readInt();
			}
			return map;
		}
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
