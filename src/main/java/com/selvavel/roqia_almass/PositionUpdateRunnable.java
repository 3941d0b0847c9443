/*
 * A self-rescheduling tick: each run posts itself again on the seek bar one second later. The
 * ticking stops when a run does not repost, which happens once playback halts or another playlist
 * is playing.
 */
package com.selvavel.roqia_almass;

/**
 * Moves the seek bar and the current time once a second while playing.
 */
public class PositionUpdateRunnable implements Runnable
{
    private final Audio27421 activity;

    public PositionUpdateRunnable(Audio27421 anActivity)
    {
        activity = anActivity;
    }

    @Override
    public void run()
    {
        AudioService service = activity.audioService;
        if (activity.seekBar != null && service != null && service.isPlaying()
                && activity.isPlayingCurrentPlaylist())
        {
            int position = service.getPosition();
            // A position of -1 skips the update but still reposts, so the ticking goes on.
            if (position != -1)
            {
                activity.seekBar.setProgress(position);
                activity.setCurrentTime(TimeFormatter.format(position));
            }
            // Removing first means a run made while a copy is still queued does not double the
            // ticks.
            activity.seekBar.removeCallbacks(this);
            activity.seekBar.postDelayed(this, 1000);
        }
    }
}
