/*
 * The flag lives in this class's own private preferences file, so the dialog appears once for each
 * set of app data, and clearing the data brings it back.
 */
package com.selvavel.roqia_almass;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * Shows the app's dialog (dialog 0) on the app's first start.
 */
public final class StartupHelper
{
    private static final String PREFS_NAME = "com.example.roqia_almass.StartupHelper";
    private static final String SHOWN_KEY = "AppDialogShown";

    private StartupHelper()
    {
    }

    public static void init(Activity activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        if (!prefs.getBoolean(SHOWN_KEY, false))
        {
            // The flag is committed synchronously before the dialog is shown, so even if showing
            // it fails, the dialog is not offered again.
            prefs.edit().putBoolean(SHOWN_KEY, true).commit();
            activity.showDialog(0);
        }
    }
}
