package com.selvavel.roqia_almass;

import android.content.DialogInterface;

// TODO issue 6: plainest compiling form.
public class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener
{
    public TrackInfoProgressCancelListener(Audio27421 activity)
    {
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
    }
}
