package com.selvavel.roqia_almass;

// TODO issue 6: plainest compiling form.
public class StreamInfoCallback
{
    public StreamInfoCallback(Audio27421 activity, AudioItem item)
    {
    }
}
