/*
 * Reads settings from the app's default shared preferences and hands callers typed values instead
 * of the stored strings.
 */
package com.selvavel.roqia_almass;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player's preferences.
 */
public final class PodcastPreferences
{
    static final String AUDIO_TYPE_KEY = "audio_type";

    private PodcastPreferences()
    {
    }

    /**
     * @return the kind of playback chosen, STREAM unless set
     */
    public static AudioType getAudioType(Context context)
    {
        // The stored string must name an AudioType constant exactly, or valueOf throws
        // IllegalArgumentException.
        return AudioType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(AUDIO_TYPE_KEY, AudioType.STREAM.name()));
    }
}
