/*
 * Declares three repeat settings: off, a single track, or all tracks.
 */
package com.selvavel.roqia_almass;

public enum RepeatMode
{
    OFF, ONE_TRACK, ALL_TRACKS
}
