/*
 * Clears the activity's showingTrackInfo flag when the track info dialog is cancelled, as the OK
 * listener also does.
 */
package com.selvavel.roqia_almass;

import android.content.DialogInterface;

/**
 * Back on the track info dialog (2): it is no longer shown.
 */
public class TrackInfoDialogCancelListener implements DialogInterface.OnCancelListener
{
    private final Audio27421 activity;

    public TrackInfoDialogCancelListener(Audio27421 anActivity)
    {
        activity = anActivity;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        activity.showingTrackInfo = false;
    }
}
