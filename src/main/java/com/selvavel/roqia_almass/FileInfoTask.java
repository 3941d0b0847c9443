/*
 * Reads a track's tags in doInBackground. A MediaMetadataRetriever is pointed at the path or URL
 * in params[0] with an empty header map, and readTags builds the result from it. Any runtime
 * failure is printed and gives null, and release runs in every case.
 */
package com.selvavel.roqia_almass;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or URL.
 */
public class FileInfoTask extends TrackInfoTask<String>
{
    public FileInfoTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    @Override
    protected String[] doInBackground(String... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException exception)
        {
            exception.printStackTrace();
            return null;
        }
        finally
        {
            release(retriever);
        }
    }
}
