package com.selvavel.roqia_almass;

import android.content.DialogInterface;

// TODO issue 6: plainest compiling form.
public class TrackInfoDialogCancelListener implements DialogInterface.OnCancelListener
{
    public TrackInfoDialogCancelListener(Audio27421 activity)
    {
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
    }
}
