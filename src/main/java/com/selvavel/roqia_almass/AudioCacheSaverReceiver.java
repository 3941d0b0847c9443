/*
 * Each branch reads FILENAME and ignores it unless it equals savingFile. It then announces the
 * outcome through the service and clears saving and savingFile. Only after that does it pass any
 * queued name to loadCache, so the load starts with the save already marked finished. The branches
 * differ only in the announcement: SAVED and CANCELLED pass the name, ERROR does not.
 */
package com.selvavel.roqia_almass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results for service.savingFile only. All three outcomes end the save and
 * then start any queued load, so a requested file switch goes ahead even if the save fails or is
 * cancelled.
 */
public class AudioCacheSaverReceiver
extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheSaverReceiver(AudioCacheService audioCacheService) {
        super();
        this.service = audioCacheService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String fileName;
        String action = intent.getAction();
        if ("com.selvavel.roqia_almass.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            fileName = intent.getStringExtra("com.selvavel.roqia_almass.extra.FILENAME");
            // A missing name, or one that differs from savingFile, belongs to an older save or
            // arrives after the reset to "", so it is ignored.
            if (fileName == null || !fileName.equals(this.service.savingFile)) return;
            this.service.broadcastSaved(fileName);
            this.service.saving = false;
            this.service.savingFile = "";
            // Both null and "" mean no load is queued.
            if (this.service.queuedLoadFile == null) return;
            if (this.service.queuedLoadFile.length() <= 0) return;
            this.service.loadCache(this.service.queuedLoadFile);
            // loadCache already clears the queue when it starts. Clearing it again also drops the
            // name when loadCache returned early, for example because the same file is already
            // loading.
            this.service.queuedLoadFile = "";
            return;
        }
        if ("com.selvavel.roqia_almass.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            fileName = intent.getStringExtra("com.selvavel.roqia_almass.extra.FILENAME");
            if (fileName == null || !fileName.equals(this.service.savingFile)) return;
            this.service.broadcastCancelled(fileName);
            this.service.saving = false;
            this.service.savingFile = "";
            if (this.service.queuedLoadFile == null) return;
            if (this.service.queuedLoadFile.length() <= 0) return;
            // Same steps as SAVED: the queued load starts and the queue is emptied.
            this.service.loadCache(this.service.queuedLoadFile);
            this.service.queuedLoadFile = "";
            return;
        }
        // Any other action is ignored.
        if (!"com.selvavel.roqia_almass.AudioCacheSaver.broadcast.ERROR".equals(action)) return;
        fileName = intent.getStringExtra("com.selvavel.roqia_almass.extra.FILENAME");
        if (fileName == null) return;
        if (!fileName.equals(this.service.savingFile)) return;
        // Unlike the other two outcomes, the error announcement gets no file name.
        this.service.broadcastError();
        this.service.saving = false;
        this.service.savingFile = "";
        if (this.service.queuedLoadFile == null) return;
        if (this.service.queuedLoadFile.length() <= 0) return;
        this.service.loadCache(this.service.queuedLoadFile);
        this.service.queuedLoadFile = "";
    }
}
