/*
 * Static helpers that every screen calls to set up its ActionBarSherlock bar, take its title from
 * R.array.activity_titles and handle the home item by going back. Nothing is kept between calls.
 */
package com.selvavel.roqia_almass;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar and options items that every screen of the app shares.
 */
public final class NavigationHelper
{
    private NavigationHelper()
    {
    }

    /**
     * @param showTitle false where the list navigation stands in for the title
     */
    public static void setupActionBar(ActionBar actionBar, boolean showTitle)
    {
        actionBar.setDisplayShowTitleEnabled(showTitle);
        actionBar.setDisplayShowHomeEnabled(true);
    }

    /**
     * @return the title of the screen at index of R.array.activity_titles, or "" when there is
     *         none
     */
    public static String getActivityTitle(Context context, int index)
    {
        String[] titles = context.getResources().getStringArray(R.array.activity_titles);
        // An index outside the array gives an empty title instead of an exception; with three
        // titles, both -1 and 3 return "".
        return index >= 0 && index < titles.length ? titles[index] : "";
    }

    /**
     * Home goes back from the screen.
     *
     * @return true when the item was handled
     */
    public static boolean handleOptionsItem(Activity activity, MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            activity.onBackPressed();
            return true;
        }
        // Any other item returns false, so the caller goes on to handle it.
        return false;
    }
}
