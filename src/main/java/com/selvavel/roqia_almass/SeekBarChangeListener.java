/*
 * Only changes made by the user seek. Progress set by code, such as PositionUpdateRunnable's
 * once-a-second setProgress, arrives with fromUser false and is ignored, so those updates never
 * seek.
 */
package com.selvavel.roqia_almass;

import android.widget.SeekBar;

/**
 * A user's drag of the seek bar moves playback there.
 */
public class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
{
    private final Audio27421 activity;

    public SeekBarChangeListener(Audio27421 anActivity)
    {
        activity = anActivity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (fromUser && activity.audioService != null)
        {
            activity.audioService.seekTo(progress);
            // The time label updates at once from the bar's value, which is in the same units as
            // the service position the bar is fed from.
            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
}
