/*
 * Receives the tag array from a TrackInfoTask on the main thread. On failure it reports through
 * TrackInfoErrorRunnable; otherwise it copies the tags into the activity's trackInfo fields and
 * the item, then replaces the progress dialog with the track info dialog.
 */
package com.selvavel.roqia_almass;

/**
 * Takes the tags that a task read for a track into the activity's track info, and the track's
 * description; closes the progress dialog (3) and shows the track info dialog (2).
 */
public class TrackInfoCallback
{
    final Audio27421 activity;
    final AudioItem item;

    public TrackInfoCallback(Audio27421 anActivity, AudioItem anItem)
    {
        activity = anActivity;
        item = anItem;
    }

    /**
     * @param info what the task read, or null when it could not read the track
     */
    void onTrackInfo(String[] info)
    {
        // Both paths first record that no fetch is pending.
        activity.fetchTask = null;
        activity.trackInfoItem = null;
        if (info == null)
        {
            new TrackInfoErrorRunnable(activity, item).run();
            return;
        }
        fill(info);
        activity.trackInfoDescription = item.getDescription();
        // The new dialog opens scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.dismissDialog(3);
        activity.showDialog(2);
    }

    /**
     * @param info title, album, artist and year
     */
    void fill(String[] info)
    {
        activity.trackInfoTitle = info[0];
        activity.trackInfoAlbum = info[1];
        activity.trackInfoArtist = info[2];
        activity.trackInfoYear = info[3];
        // The stream field is cleared, and the item gets the album, artist and year, but not the
        // title.
        activity.trackInfoShoutcast = null;
        item.setTags(info[1], info[2], info[3]);
    }
}
