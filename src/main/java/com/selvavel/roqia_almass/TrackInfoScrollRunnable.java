/*
 * Scrolls the given ScrollView to the activity's trackInfoScrollY, reading that value when it runs
 * rather than when it is built.
 */
package com.selvavel.roqia_almass;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog to where it was (trackInfoScrollY), once it is laid out.
 */
public class TrackInfoScrollRunnable implements Runnable
{
    private final Audio27421 activity;
    private final ScrollView view;

    public TrackInfoScrollRunnable(Audio27421 anActivity, ScrollView aView)
    {
        activity = anActivity;
        view = aView;
    }

    @Override
    public void run()
    {
        // Only the vertical offset is restored; x stays 0.
        view.scrollTo(0, activity.trackInfoScrollY);
    }
}
