/*
 * Toggles the current time view between visible and invisible, then reposts itself after the
 * timer's interval. It keeps blinking until running is cleared, the timer is gone or the view is
 * null, and each of these ends the chain at the next run.
 */
package com.selvavel.roqia_almass;

import android.view.View;

/**
 * Blinks the current time while playback is paused.
 */
public class BlinkRunnable implements Runnable
{
    private final Audio27421 activity;

    public BlinkRunnable(Audio27421 anActivity)
    {
        activity = anActivity;
    }

    @Override
    public void run()
    {
        BlinkTimer timer = activity.autoRefresher;
        if (timer != null && timer.running && activity.currentTimeView != null)
        {
            View view = activity.currentTimeView;
            view.setVisibility(view.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            timer.handler.postDelayed(this, timer.interval);
        }
    }
}
