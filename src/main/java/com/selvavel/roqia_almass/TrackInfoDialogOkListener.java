/*
 * Handles OK on the track info dialog by clearing showingTrackInfo and then dismissing the dialog.
 */
package com.selvavel.roqia_almass;

import android.content.DialogInterface;

/**
 * OK of the track info dialog (2): closes it.
 */
public class TrackInfoDialogOkListener implements DialogInterface.OnClickListener
{
    private final Audio27421 activity;

    public TrackInfoDialogOkListener(Audio27421 anActivity)
    {
        activity = anActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // This is the same flag the cancel listener clears, so both ways of closing leave it
        // false.
        activity.showingTrackInfo = false;
        dialog.dismiss();
    }
}
