/*
 * Binds the activity to its AudioCacheService. On connect it stores the service, marks it bound
 * and tells the list adapter its data changed, so the rows are redrawn now that the service is
 * there. On disconnect it clears both fields, so code that reads activity.cacheService must allow
 * for null.
 */
package com.selvavel.roqia_almass;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

/**
 * Gives the activity its AudioCacheService and refreshes the track list.
 */
public class CacheServiceConnection implements ServiceConnection
{
    private final Audio27421 activity;

    public CacheServiceConnection(Audio27421 anActivity)
    {
        activity = anActivity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        activity.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        activity.cacheServiceBound = true;
        BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        activity.cacheService = null;
        activity.cacheServiceBound = false;
    }
}
