package com.selvavel.roqia_almass;

// TODO issue 6: plainest compiling form.
public class NoTrackInfoRunnable implements Runnable
{
    public NoTrackInfoRunnable(Audio27421 activity)
    {
    }

    @Override
    public void run()
    {
    }
}
