/*
 * fill replaces the activity's track info for a live stream: it clears album, artist and year and
 * joins every non-empty header value into trackInfoShoutcast.
 */
package com.selvavel.roqia_almass;

/**
 * Takes what a live stream's server tells of the station into the Shoutcast row, one value a
 * line; the title is the track's own.
 */
public class StreamInfoCallback extends TrackInfoCallback
{
    public StreamInfoCallback(Audio27421 activity, AudioItem item)
    {
        super(activity, item);
    }

    /**
     * @param info the values of StreamInfoTask.HEADERS
     */
    @Override
    void fill(String[] info)
    {
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoAlbum = null;
        activity.trackInfoArtist = null;
        activity.trackInfoYear = null;
        // The bit rate gets its unit in place, so 128 becomes 128 kbps; this changes the caller's
        // own array.
        String bitRate = info[4];
        if (bitRate != null)
        {
            info[4] = bitRate + " kbps";
        }
        StringBuilder shoutcast = new StringBuilder();
        for (String value : info)
        {
            // Null and empty values are skipped and newlines go only between kept values, so
            // Station, null, an empty string and Genre give two lines, with no blank or trailing
            // line.
            if (value != null && value.length() > 0)
            {
                if (shoutcast.length() > 0)
                {
                    shoutcast.append('\n');
                }
                shoutcast.append(value);
            }
        }
        activity.trackInfoShoutcast = shoutcast.toString();
    }
}
