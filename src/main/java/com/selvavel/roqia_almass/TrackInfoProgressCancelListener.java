/*
 * Stops a pending track info fetch when the user cancels the progress dialog, and clears the
 * activity's record of it.
 */
package com.selvavel.roqia_almass;

import android.content.DialogInterface;

/**
 * Cancelling the progress dialog (3) cancels the task that gets the track info: nothing more
 * is shown.
 */
public class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener
{
    private final Audio27421 activity;

    public TrackInfoProgressCancelListener(Audio27421 anActivity)
    {
        activity = anActivity;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        if (activity.fetchTask != null)
        {
            // A cancelled AsyncTask skips onPostExecute, so the callback never runs, and the
            // fields it would clear are cleared here instead.
            activity.fetchTask.cancel(true);
            activity.fetchTask = null;
        }
        activity.trackInfoItem = null;
    }
}
