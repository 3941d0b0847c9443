package com.selvavel.roqia_almass;

// TODO issue 6: plainest compiling form.
public class FileInfoTask extends TrackInfoTask<String>
{
    public FileInfoTask(TrackInfoCallback callback)
    {
    }

    @Override
    protected String[] doInBackground(String... params)
    {
        return null;
    }
}
