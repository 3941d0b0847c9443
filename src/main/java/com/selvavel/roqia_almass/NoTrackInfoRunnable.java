/*
 * Holds the activity it acts on; run only dismisses managed dialog 3 there and leaves any other
 * dialog open.
 */
package com.selvavel.roqia_almass;

/**
 * Closes the progress dialog (3) when it has no track to get the info of. Android prepares
 * every dialog it restores, so this runs on each recreate after a track info was shown, and
 * tells the user nothing.
 */
public class NoTrackInfoRunnable implements Runnable
{
    private final Audio27421 activity;

    public NoTrackInfoRunnable(Audio27421 anActivity)
    {
        activity = anActivity;
    }

    @Override
    public void run()
    {
        activity.dismissDialog(3);
    }
}
