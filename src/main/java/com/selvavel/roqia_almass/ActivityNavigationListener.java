/*
 * Turns a list-navigation choice into an explicit intent for the class named at that position of
 * R.array.activity_classes. The class name is resolved against the app's package name. The
 * selection then returns to index, which is the position of the screen that owns this listener.
 */
package com.selvavel.roqia_almass;

import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;

/**
 * The action bar's list navigation: choosing another title of R.array.activity_titles opens the
 * screen of the same index in R.array.activity_classes.
 */
public class ActivityNavigationListener implements ActionBar.OnNavigationListener
{
    private final Context context;
    private final int index;
    private final ActionBar actionBar;

    public ActivityNavigationListener(Context aContext, int anIndex, ActionBar anActionBar)
    {
        context = aContext;
        index = anIndex;
        actionBar = anActionBar;
    }

    @Override
    public boolean onNavigationItemSelected(int position, long itemId)
    {
        if (position == index)
        {
            // Choosing the owning screen again starts nothing and reports the event as not
            // handled.
            return false;
        }
        String[] classes = context.getResources().getStringArray(R.array.activity_classes);
        // Example: entry "Audio27421" gives "com.selvavel.roqia_almass.Audio27421". A position
        // beyond the array throws ArrayIndexOutOfBoundsException.
        Intent intent = new Intent().setClassName(context.getPackageName(),
                context.getPackageName() + "." + classes[position]);
        // startActivity needs this flag when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // This screen stays selected when the user comes back to it.
        actionBar.setSelectedNavigationItem(index);
        return true;
    }
}
