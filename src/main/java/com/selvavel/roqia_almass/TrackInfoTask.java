/*
 * Base for background readers of track info. Subclasses supply doInBackground, and onPostExecute
 * passes the result, possibly null, to the TrackInfoCallback on the main thread. The static
 * helpers let subclasses read the four tags from a MediaMetadataRetriever and then release it.
 */
package com.selvavel.roqia_almass;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's info off the main thread and hands it to its callback: null when it could
 * not be read. A cancelled task hands nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, String[]>
{
    private final TrackInfoCallback callback;

    protected TrackInfoTask(TrackInfoCallback aCallback)
    {
        callback = aCallback;
    }

    @Override
    protected void onPostExecute(String[] info)
    {
        callback.onTrackInfo(info);
    }

    /**
     * @return the title, album, artist and year tags of the track the retriever was given
     */
    static String[] readTags(MediaMetadataRetriever retriever)
    {
        // Title, album, artist, year is the order TrackInfoCallback.fill expects; a missing tag
        // comes back null.
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever)
    {
        // release can throw, and the exception is only logged, so this can be called from a
        // finally block without hiding a result.
        try
        {
            retriever.release();
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
        }
    }
}
