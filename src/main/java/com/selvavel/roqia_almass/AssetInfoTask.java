package com.selvavel.roqia_almass;

import android.content.res.AssetFileDescriptor;

// TODO issue 6: plainest compiling form.
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    public AssetInfoTask(TrackInfoCallback callback)
    {
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params)
    {
        return null;
    }
}
