package com.selvavel.roqia_almass;

// TODO issue 6: plainest compiling form.
public class TrackInfoErrorRunnable implements Runnable
{
    public TrackInfoErrorRunnable(Audio27421 activity, AudioItem item)
    {
    }

    @Override
    public void run()
    {
    }
}
