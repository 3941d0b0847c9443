/*
 * Playback states that the audio service broadcasts and a playlist records; a new playlist starts
 * Stopped.
 */
package com.selvavel.roqia_almass;

public enum PlayerState
{
    Preparing, Playing, Paused, Stopped
}
