package com.selvavel.roqia_almass;

/**
 * Pending work on one track.
 */
public interface TrackTask extends PendingTask
{
}
