package com.selvavel.roqia_almass;

// TODO issue 6: plainest compiling form.
public class StreamInfoTask extends TrackInfoTask<String>
{
    public StreamInfoTask(StreamInfoCallback callback)
    {
    }

    @Override
    protected String[] doInBackground(String... params)
    {
        return null;
    }
}
