package com.selvavel.roqia_almass;

import android.app.IntentService;
import android.content.Intent;

// TODO issue 7: plainest compiling form.
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
