/*
 * Kinds of audio source the player handles; only LIVE counts as a live stream.
 */
package com.selvavel.roqia_almass;

/**
 * STREAM is the player's default; ASSET, FILE and LIVE are the kinds that
 * R.array.Audio27421_track_types names: a bundled asset, a file or URL, a live stream.
 */
public enum AudioType
{
    STREAM, ASSET, FILE, LIVE;

    public boolean isLiveStream()
    {
        return this == LIVE;
    }
}
