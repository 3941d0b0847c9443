/*
 * Binds the activity to its AudioService. On connect it stores the service, marks it bound and
 * refreshes the seek bar. On disconnect it clears both fields, so code that reads
 * activity.audioService must allow for null.
 */
package com.selvavel.roqia_almass;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Gives the activity its AudioService and refreshes the controls.
 */
public class AudioServiceConnection implements ServiceConnection
{
    private final Audio27421 activity;

    public AudioServiceConnection(Audio27421 anActivity)
    {
        activity = anActivity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        activity.audioService = null;
        activity.serviceBound = false;
    }
}
