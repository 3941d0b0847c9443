package com.selvavel.roqia_almass;

import android.content.DialogInterface;

// TODO issue 6: plainest compiling form.
public class TrackInfoDialogOkListener implements DialogInterface.OnClickListener
{
    public TrackInfoDialogOkListener(Audio27421 activity)
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
