package com.selvavel.roqia_almass;

import android.widget.ScrollView;

// TODO issue 6: plainest compiling form.
public class TrackInfoScrollRunnable implements Runnable
{
    public TrackInfoScrollRunnable(Audio27421 activity, ScrollView view)
    {
    }

    @Override
    public void run()
    {
    }
}
