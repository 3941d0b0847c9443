/*
 * Runs an Android service that maps remote audio URIs to local files and drives other services to
 * do the work. It starts FileDownloader to fetch a file, AudioCacheSaver and AudioCacheLoader to
 * write or read the map, and re-announces outcomes as its own AudioCache broadcasts. Requests
 * arrive as intents through onStartCommand or as direct calls on the instance handed out by
 * onBind. The store in cache, the saving and loading file names and the queued load file are
 * shared by all these paths. onCreate must run first to attach the store's listener and register
 * the receivers; after onDestroy the store is null and every delegating method returns its
 * fallback value.
 */
package com.selvavel.roqia_almass;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	public AudioCacheService() {
	}
	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this service is created for each bind.
		return new ServiceBinder(this);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again later.
		return true;
	}
	private final Handler handler = new Handler();
	/**
	 * Set only through setListener; it is not passed to the store.
	 */
	AudioCacheListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Empty means there is no current cache file, so requestLoad loads at once and saveCache does
	 * nothing for it.
	 */
	String cacheFileName = "";
	/**
	 * Names a file to load once the current cache has been saved; an empty string means none is
	 * waiting.
	 */
	String queuedLoadFile = "";
	/**
	 * Name of the file whose save was last started; saveCache ignores a second request for the
	 * same name.
	 */
	String savingFile;
	boolean saving;
	/**
	 * Name of the file whose load was last started; loadCache ignores a second request for the
	 * same name.
	 */
	String loadingFile;
	boolean loading;
	AudioCacheStore cache = new AudioCacheMap();
	@Override
	public void onCreate() {
		// replace a missing or shared empty cache with a fresh one
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		// Store events go through CacheMapListener, which holds this service, so the listener must
		// be attached before any command changes the store.
		cache.setListener(new CacheMapListener(this));
		// Each receiver is created and registered only while its field is null, so it is never
		// registered twice with the same service.
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selvavel.roqia_almass.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.selvavel.roqia_almass.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.selvavel.roqia_almass.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.selvavel.roqia_almass.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if(downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selvavel.roqia_almass.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.selvavel.roqia_almass.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.selvavel.roqia_almass.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFile = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selvavel.roqia_almass.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.selvavel.roqia_almass.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.selvavel.roqia_almass.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if(loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}
	/**
	 * On API 33 and above the receiver is registered as not exported, so only broadcasts from
	 * inside the app reach it; older versions lack that overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// Runs after savingFile is reset to "", so the duplicate check in saveCache cannot block
		// this final save; with an empty cacheFileName nothing is saved.
		saveCache(cacheFileName);
		if(cache != null) {
			cache.setListener(null);
		}
		// From here on every delegating method takes its null branch, for example getStatus
		// returns NONE.
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Expects a non-null intent with a non-null action; START_NOT_STICKY means the system does
		// not restart the service with a null intent after killing it.
		String action = intent.getAction();
		if(action.equals("com.selvavel.roqia_almass.AudioCache.action.START")) {
			// if we received a start command, do nothing.
		}
		else if(action.equals("com.selvavel.roqia_almass.AudioCache.action.SAVE_CACHE")) {
			String fn = intent.getStringExtra("com.selvavel.roqia_almass.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default cache file name; the
			// LOAD_CACHE branch does the same.
			if(fn == null || fn.length() == 0) {
				fn = "com.selvavel.roqia_almass_cache.dat";
			}
			saveCache(fn);
		}
		else if(action.equals("com.selvavel.roqia_almass.AudioCache.action.LOAD_CACHE")) {
			String fn = intent.getStringExtra("com.selvavel.roqia_almass.extra.FILENAME");
			if(fn == null || fn.length() == 0) {
				fn = "com.selvavel.roqia_almass_cache.dat";
			}
			loadCache(fn);
		}
		else if(action.equals("com.selvavel.roqia_almass.AudioCache.action.SET_ITEM")) {
			// nothing to do for this action
		}
		else if(action.equals("com.selvavel.roqia_almass.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.selvavel.roqia_almass.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.selvavel.roqia_almass.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.selvavel.roqia_almass.extra.AUTOPLAY", false);
			download(uri, overwrite, autoPlay);
		}
		else if(action.equals("com.selvavel.roqia_almass.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.selvavel.roqia_almass.extra.FROM_URI");
			deleteCache(uri);
		}
		// Actions not listed here are ignored.
		return Service.START_NOT_STICKY;
	}
	private void saveCache(String file) {
		if(file != null && file.length() > 0 && cache != null) {
			if(file.equals(savingFile))
				return;
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The cast means the store must be an AudioCacheMap whenever a save is requested.
			intent.putExtra("com.selvavel.roqia_almass.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.selvavel.roqia_almass.extra.FILENAME", file);
			// The saving flag and name are set before the saver starts, so a repeat request for
			// the same file is dropped.
			saving = true;
			savingFile = file;
			startService(intent);
		}
	}
	final void loadCache(String file) {
		if(file != null && file.length() > 0 && cache != null) {
			if(file.equals(loadingFile))
				return;
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.selvavel.roqia_almass.extra.FILENAME", file);
			loading = true;
			loadingFile = file;
			startService(intent);
			// Starting the load of the queued file removes it from the queue, so requestLoad's
			// pending entry is used up once.
			if(file.equals(queuedLoadFile)) {
				queuedLoadFile = "";
			}
		}
	}
	/**
	 * Example: with cacheFileName "a.dat", requestLoad("b.dat") queues "b.dat" and saves "a.dat"
	 * without loading yet; requestLoad("a.dat") only clears the queue; with cacheFileName empty,
	 * the file is loaded at once.
	 */
	public final void requestLoad(String file) {
		if(file != null && file.length() > 0) {
			if(cacheFileName != null && cacheFileName.length() != 0) {
				if(!file.equals(cacheFileName)) {
					queuedLoadFile = file;
					saveCache(cacheFileName);
				}
				else {
					queuedLoadFile = "";
				}
			}
			else {
				loadCache(file);
			}
		}
	}
	/**
	 * Only a DOWNLOADING entry gets a CANCEL intent sent to FileDownloader; QUEUED and every other
	 * status are left alone.
	 */
	public final void cancelDownload(String uri) {
		if(cache != null) {
			if(uri != null && uri.length() > 0) {
				CacheStatus status = cache.getStatus(uri);
				if(status == CacheStatus.QUEUED)
					return;
				if(status == CacheStatus.DOWNLOADING) {
					Intent intent = new Intent("com.selvavel.roqia_almass.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
					intent.putExtra("com.selvavel.roqia_almass.extra.FROM_URI", uri);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns true for any cached URI while the network is available, even when the stored path is
	 * empty. An existing file is handed to an AsyncTaskWorker; a missing file is marked
	 * unavailable and READY straight away. It returns false if the store is null, the URI is
	 * empty, the network is unavailable or the URI is not cached.
	 */
	public final boolean deleteCache(String uri) {
		if(cache != null) {
			if(uri != null && uri.length() > 0 && NetworkUtils.isAvailable()) {
				if(cache.isCached(uri)) {
					String file = cache.getPath(uri);
					if(file != null && file.length() > 0) {
						File f = new File(file);
						if(f.exists()) {
							new AsyncTaskWorker(new DownloadCallback(this, uri, file)).execute(file);
						}
						else {
							cache.setAvailable(uri, false);
							cache.setStatus(uri, CacheStatus.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	@Override
	public final void setProgress(String uri, int progress) {
		if(cache != null) {
			cache.setProgress(uri, progress);
		}
	}
	/**
	 * With overwrite false, a cached entry whose file still exists is reported as ALREADY_IN_CACHE
	 * without any network check. A cached entry whose file is missing falls through and is
	 * downloaded again.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoPlay) {
		if(cache == null)
			return false;
		if(uri == null || uri.length() == 0)
			return false;
		String file;
		if(!overwrite && cache.isCached(uri)) {
			file = cache.getPath(uri);
			File f = new File(file);
			if(f.exists()) {
				cache.setStatus(uri, CacheStatus.READY);
				Intent intent = new Intent();
				intent.setAction("com.selvavel.roqia_almass.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.selvavel.roqia_almass.extra.FROM_URI", uri);
				intent.putExtra("com.selvavel.roqia_almass.extra.TO_PATH", file);
				intent.putExtra("com.selvavel.roqia_almass.extra.AUTOPLAY", autoPlay);
				sendBroadcast(intent);
				return true;
			}
		}

		// The network is checked only after the cache check, so a cached file is reported with no
		// network at all.
		if(!NetworkUtils.isAvailable())
			return false;

		// The entry is marked QUEUED before the path exists, which lets cancelDownload see it and
		// skip it.
		cache.setStatus(uri, CacheStatus.QUEUED);
		File dir = new File(cache.getCacheFolder());
		// The result of mkdirs is not checked; an existing folder and a failed creation both go on
		// to the download.
		dir.mkdirs();
		// A new path is created and stored for every download, so an overwrite may point the entry
		// at a different file than before.
		file = cache.createPath(uri);
		cache.setPath(uri, file);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.selvavel.roqia_almass.extra.FROM_URI", uri);
		intent.putExtra("com.selvavel.roqia_almass.extra.TO_PATH", cache.getPath(uri));
		// Only audio content is requested, and text/html is listed as unacceptable, presumably so
		// an HTML page served in place of the audio is not stored as the file.
		intent.putExtra("com.selvavel.roqia_almass.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.selvavel.roqia_almass.extra.AUTOPLAY", autoPlay);
		// The downloader always gets false here. `overwrite` only decides whether the cache check above
		// is skipped.
		intent.putExtra("com.selvavel.roqia_almass.extra.OVERWRITE", false);
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		intent.putStringArrayListExtra("com.selvavel.roqia_almass.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		startService(intent);
		return true;
	}
	final void broadcastDownloaded(String uri, String file, boolean autoPlay) {
		Intent intent = new Intent();
		intent.setAction("com.selvavel.roqia_almass.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selvavel.roqia_almass.extra.FROM_URI", uri);
		intent.putExtra("com.selvavel.roqia_almass.extra.TO_PATH", file);
		intent.putExtra("com.selvavel.roqia_almass.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}
	final void broadcastDownloading(String uri, String file) {
		Intent intent = new Intent();
		intent.setAction("com.selvavel.roqia_almass.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selvavel.roqia_almass.extra.FROM_URI", uri);
		intent.putExtra("com.selvavel.roqia_almass.extra.TO_PATH", file);
		sendBroadcast(intent);
	}
	/**
	 * The status travels as its enum name string, and the URI goes under the FILE extra rather
	 * than FROM_URI, so receivers must read these keys and map the name back to CacheStatus.
	 */
	final void broadcastStatusChange(String uri, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.selvavel.roqia_almass.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selvavel.roqia_almass.extra.STATUS", status.name());
		intent.putExtra("com.selvavel.roqia_almass.extra.FILE", uri);
		sendBroadcast(intent);
	}
	final void broadcastDeleted(String uri, String file) {
		Intent intent = new Intent();
		intent.setAction("com.selvavel.roqia_almass.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selvavel.roqia_almass.extra.FROM_URI", uri);
		intent.putExtra("com.selvavel.roqia_almass.extra.TO_PATH", file);
		sendBroadcast(intent);
	}
	final void broadcastSaved(String file) {
		Intent intent = new Intent();
		intent.setAction("com.selvavel.roqia_almass.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selvavel.roqia_almass.extra.FILENAME", file);
		sendBroadcast(intent);
	}
	final void broadcastLoaded(String file) {
		Intent intent = new Intent();
		intent.setAction("com.selvavel.roqia_almass.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selvavel.roqia_almass.extra.FILENAME", file);
		sendBroadcast(intent);
	}
	final void broadcastCancelled(String file) {
		Intent intent = new Intent();
		intent.setAction("com.selvavel.roqia_almass.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selvavel.roqia_almass.extra.FILENAME", file);
		sendBroadcast(intent);
	}
	/**
	 * All three error broadcasts share one action; this variant sends an empty FILE so receivers
	 * can tell it from URI-specific errors.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.selvavel.roqia_almass.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selvavel.roqia_almass.extra.FILE", "");
		sendBroadcast(intent);
	}
	/**
	 * Carries both the failing URI and a message, while broadcastErrorFile carries only a file
	 * name.
	 */
	final void broadcastErrorMessage(String uri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.selvavel.roqia_almass.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selvavel.roqia_almass.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.selvavel.roqia_almass.extra.FILE", uri);
		sendBroadcast(intent);
	}
	final void broadcastErrorFile(String fn) {
		Intent intent = new Intent();
		intent.setAction("com.selvavel.roqia_almass.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selvavel.roqia_almass.extra.FILE", fn);
		sendBroadcast(intent);
	}
	/**
	 * Each AudioCacheStore method below forwards to the store while it exists. After onDestroy it
	 * returns a fallback instead: false, "", CacheItem.empty() or CacheStatus.NONE, and setters do
	 * nothing.
	 */
	@Override
	public final boolean contains(String uri) {
		if(cache != null) {
			return cache.contains(uri);
		}
		else {
			return false;
		}
	}
	@Override
	public final String getPath(String uri) {
		if(cache != null) {
			return cache.getPath(uri);
		}
		else {
			return "";
		}
	}
	@Override
	public final String getCacheFolder() {
		if(cache != null) {
			return cache.getCacheFolder();
		}
		else {
			return "";
		}
	}
	@Override
	public final CacheItem getItem(String uri) {
		if(cache != null) {
			return cache.getItem(uri);
		}
		else {
			return CacheItem.empty();
		}
	}
	@Override
	public final void setItemState(String path, int id, CacheStatus status) {
		if(cache != null) {
			cache.setItemState(path, id, status);
		}
	}
	@Override
	public final String getTempPath(String uri) {
		if(cache != null) {
			return cache.getTempPath(uri);
		}
		else {
			return "";
		}
	}
	@Override
	public final String createPath(String uri) {
		if(cache != null) {
			return cache.createPath(uri);
		}
		else {
			return "";
		}
	}
	@Override
	public final boolean isCached(String uri) {
		if(cache != null) {
			return cache.isCached(uri);
		}
		else {
			return false;
		}
	}
	@Override
	public final CacheStatus getStatus(String uri) {
		if(cache != null) {
			return cache.getStatus(uri);
		}
		else {
			return CacheStatus.NONE;
		}
	}
	@Override
	public final void setStatus(String uri, CacheStatus status) {
		if(cache != null) {
			cache.setStatus(uri, status);
		}
	}
	@Override
	public final void setAvailable(String uri, boolean available) {
		if(cache != null) {
			cache.setAvailable(uri, available);
		}
	}
	@Override
	public final void setPath(String uri, String path) {
		if(cache != null) {
			cache.setPath(uri, path);
		}
	}
	/**
	 * Stores the listener on the service only; the store keeps the CacheMapListener set in
	 * onCreate.
	 */
	@Override
	public final void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}
}
