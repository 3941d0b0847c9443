/*
 * Passed to playlist.next: AudioService sends MANUAL for its NEXT action and AUTOMATIC from
 * onCompletion.
 */
package com.selvavel.roqia_almass;

/**
 * MANUAL: the user asked for the next track. AUTOMATIC: the track came to its end.
 */
public enum AdvanceMode
{
    MANUAL, AUTOMATIC
}
