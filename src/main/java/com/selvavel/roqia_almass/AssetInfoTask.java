/*
 * Runs on a background thread. It hands the asset descriptor's file, offset and length to
 * MediaMetadataRetriever and lets TrackInfoTask.readTags build the result. Both the retriever and
 * the descriptor are released whatever happens. Only params[0] is read.
 */
package com.selvavel.roqia_almass;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset, and closes the asset.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    public AssetInfoTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length are needed because an asset is a slice of the packaged file,
            // not a file of its own.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException exception)
        {
            exception.printStackTrace();
            // A null result marks a read that failed, such as media the retriever cannot parse.
            return null;
        }
        finally
        {
            release(retriever);
            try
            {
                // The descriptor is closed here, so the caller must not use it after execute.
                afd.close();
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
            }
        }
    }
}
