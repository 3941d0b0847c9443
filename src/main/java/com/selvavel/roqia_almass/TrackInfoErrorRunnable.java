/*
 * Handles a failed track info read: closes the progress dialog and shows a long toast, leaving the
 * activity's trackInfo fields as they were.
 */
package com.selvavel.roqia_almass;

import android.widget.Toast;

/**
 * Closes the progress dialog (3) and tells the user that the track's info could not be read.
 */
public class TrackInfoErrorRunnable implements Runnable
{
    private final Audio27421 activity;

    public TrackInfoErrorRunnable(Audio27421 anActivity, AudioItem item)
    {
        activity = anActivity;
    }

    @Override
    public void run()
    {
        activity.dismissDialog(3);
        Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
}
