/*
 * Receives FileDownloader's broadcasts for AudioCacheService and maps each result onto the
 * service's cache. DOWNLOADING, DOWNLOADED, CANCELLED and ERROR each become the entry's status,
 * and all of them except CANCELLED are passed on as the service's own broadcasts. Every branch
 * first requires a non-empty FROM_URI that the cache holds, so stray or stale results change
 * nothing.
 */
package com.selvavel.roqia_almass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns FileDownloader results into cache status changes. Results for uris not in the cache are
 * ignored.
 */
public class FileDownloaderReceiver
extends BroadcastReceiver {
    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService audioCacheService) {
        super();
        this.service = audioCacheService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String uri;
        String path;
        String message;
        String action = intent.getAction();
        // This branch does not return, but the later branches test other actions, so nothing else
        // runs for DOWNLOADING.
        if ("com.selvavel.roqia_almass.FileDownloader.broadcast.DOWNLOADING".equals(action) && (uri = intent.getStringExtra("com.selvavel.roqia_almass.extra.FROM_URI")) != null && uri.length() > 0 && this.service.cache.contains(uri)) {
            path = intent.getStringExtra("com.selvavel.roqia_almass.extra.TO_PATH");
            this.service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
            this.service.broadcastDownloading(uri, path);
        }
        if ("com.selvavel.roqia_almass.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            uri = intent.getStringExtra("com.selvavel.roqia_almass.extra.FROM_URI");
            // Null and empty uris are dropped before the cache is asked, so contains never sees
            // them.
            if (uri == null || uri.length() <= 0) return;
            if (!this.service.cache.contains(uri)) return;
            path = intent.getStringExtra("com.selvavel.roqia_almass.extra.TO_PATH");
            // The entry is marked available before DOWNLOADED is set, so a status listener already
            // sees it as available.
            this.service.cache.setAvailable(uri, true);
            this.service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
            // AUTOPLAY is echoed from the downloader's intent, where download() set it.
            boolean autoPlay = intent.getBooleanExtra("com.selvavel.roqia_almass.extra.AUTOPLAY", false);
            // The path is forwarded exactly as the downloader reported it, so it is null when
            // TO_PATH was missing.
            this.service.broadcastDownloaded(uri, path, autoPlay);
            return;
        }
        if ("com.selvavel.roqia_almass.FileDownloader.broadcast.CANCELLED".equals(action)) {
            uri = intent.getStringExtra("com.selvavel.roqia_almass.extra.FROM_URI");
            if (uri == null || uri.length() <= 0) return;
            if (!this.service.cache.contains(uri)) return;
            // Cancellation only updates the status and sends no AudioCache broadcast of its own.
            this.service.cache.setStatus(uri, CacheStatus.CANCELLED);
            return;
        }
        // Any action not handled above ends here with no effect.
        if (!"com.selvavel.roqia_almass.FileDownloader.broadcast.ERROR".equals(action)) return;
        uri = intent.getStringExtra("com.selvavel.roqia_almass.extra.FROM_URI");
        if (uri == null) return;
        if (uri.length() <= 0) return;
        if (!this.service.cache.contains(uri)) return;
        // The status is set to ERROR before the message is looked at, so an error without a
        // message still marks the entry.
        this.service.cache.setStatus(uri, CacheStatus.ERROR);
        message = intent.getStringExtra("com.selvavel.roqia_almass.extra.ERROR_MESSAGE");
        if (message != null && message.length() > 0) {
            // A non-empty message is sent in the FILE extra of the ERROR broadcast. Without one,
            // FILE is "".
            this.service.broadcastErrorFile(message);
            return;
        }
        this.service.broadcastError();
    }
}
