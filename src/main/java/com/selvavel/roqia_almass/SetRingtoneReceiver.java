/*
 * A broadcast receiver tied to one Audio27421 activity, which it keeps in a field; its onReceive
 * takes no action on any intent.
 */
package com.selvavel.roqia_almass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio27421 activity;

    public SetRingtoneReceiver(Audio27421 anActivity)
    {
        activity = anActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
