/*
 * Formats a time in milliseconds as minutes and two-digit seconds, and shows negatives as 0:00.
 */
package com.selvavel.roqia_almass;

import java.util.Locale;

/**
 * Milliseconds as "m:ss".
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    public static String format(int milliseconds)
    {
        int seconds = Math.max(milliseconds, 0) / 1000;
        // For example, 65999 becomes 65 s and then "1:05"; minutes never roll into hours.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
