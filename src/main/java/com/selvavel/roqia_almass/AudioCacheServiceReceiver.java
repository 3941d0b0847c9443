/*
 * A broadcast receiver that holds an Audio27421 reference and takes no action on any intent it
 * receives.
 */
package com.selvavel.roqia_almass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio27421 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
