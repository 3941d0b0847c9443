/*
 * Download states of a cache entry; FileDownloaderReceiver sets DOWNLOADING, DOWNLOADED, CANCELLED
 * and ERROR.
 */
package com.selvavel.roqia_almass;

public enum CacheStatus
{
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
