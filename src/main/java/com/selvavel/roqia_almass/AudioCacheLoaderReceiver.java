/*
 * Writes straight into AudioCacheService's fields on the main thread. LOADED adopts the parcelled
 * map, clears queuedLoadFile when it named the same file, attaches a LoadCallback and announces
 * the load. CANCELLED and ERROR only announce. Every accepted branch ends by resetting loading to
 * false and loadingFile to "".
 */
package com.selvavel.roqia_almass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader results. Each branch acts only when the file name matches
 * service.loadingFile, so late results from an earlier load are dropped.
 */
public class AudioCacheLoaderReceiver
extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheLoaderReceiver(AudioCacheService audioCacheService) {
        super();
        this.service = audioCacheService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String fileName;
        String action = intent.getAction();
        if ("com.selvavel.roqia_almass.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            fileName = intent.getStringExtra("com.selvavel.roqia_almass.extra.FILENAME");
            // A missing name, or one that differs from loadingFile, belongs to an older load or
            // arrives after the reset to "", so it is ignored.
            if (fileName == null || !fileName.equals(this.service.loadingFile)) return;
            this.service.cacheFileName = fileName;
            // The whole cache is replaced by the parcelled map. Setting cacheFileName first makes
            // later requestLoad calls for this name do nothing.
            this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.selvavel.roqia_almass.extra.AUDIO_CACHE");
            // A queued load of the file that just arrived is already satisfied, so the queue is
            // cleared. A different queued file stays queued.
            if (fileName.equals(this.service.queuedLoadFile)) {
                this.service.queuedLoadFile = "";
            }
            // The new map instance has no listener yet, so one is attached before LOADED is
            // broadcast.
            this.service.cache.setListener(new LoadCallback(this));
            this.service.broadcastLoaded(fileName);
            // The in-progress marks are reset only after the announcement, in every branch.
            this.service.loading = false;
            this.service.loadingFile = "";
            return;
        }
        if ("com.selvavel.roqia_almass.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            fileName = intent.getStringExtra("com.selvavel.roqia_almass.extra.FILENAME");
            if (fileName == null || !fileName.equals(this.service.loadingFile)) return;
            // The cache, cacheFileName and queuedLoadFile are left as they were; only the
            // in-progress marks are cleared.
            this.service.broadcastCancelled(fileName);
            this.service.loading = false;
            this.service.loadingFile = "";
            return;
        }
        // Any other action is ignored.
        if (!"com.selvavel.roqia_almass.AudioCacheLoader.broadcast.ERROR".equals(action)) return;
        fileName = intent.getStringExtra("com.selvavel.roqia_almass.extra.FILENAME");
        if (fileName == null) return;
        // As with CANCELLED, the old map and cacheFileName stay in place when a load fails.
        if (!fileName.equals(this.service.loadingFile)) return;
        // The ERROR broadcast carries no file name.
        this.service.broadcastError();
        this.service.loading = false;
        this.service.loadingFile = "";
    }
}
