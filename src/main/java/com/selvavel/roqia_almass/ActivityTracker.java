/*
 * Keeps static state fed by each screen's lifecycle calls. onStart and onStop count started
 * screens. The first start and the last stop bracket a session whose length pauseSession logs.
 * current follows onResume and onPause.
 */
package com.selvavel.roqia_almass;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

/**
 * Follows the screens' lifecycle: which screen is in front, how many are started, and how long
 * the current session of use has lasted, for the log.
 */
public final class ActivityTracker
{
    private static final String LOG_TAG = "ActivityTracker";

    /**
     * The resumed screen, or null after it pauses. A pause from any other screen leaves it
     * unchanged.
     */
    static Activity current;
    static int started;
    /**
     * The SystemClock.elapsedRealtime value at session start, or 0 while no session runs.
     */
    static long sessionStart;

    private ActivityTracker()
    {
    }

    public static void onCreate(Activity activity)
    {
        Log.d(LOG_TAG, "created " + activity.getLocalClassName());
    }

    public static void onStart(Activity activity)
    {
        // Post-increment means only the step from 0 to 1 starts a session. With two screens
        // started, started is 2 but sessionStart was set only once.
        if (started++ == 0)
        {
            sessionStart = SystemClock.elapsedRealtime();
        }
    }

    public static void onResume(Activity activity)
    {
        current = activity;
    }

    public static void onPause(Activity activity)
    {
        if (current == activity)
        {
            current = null;
        }
    }

    public static void onStop()
    {
        // The guard keeps started from going negative on an unmatched onStop. Only the step from 1
        // to 0 ends the session.
        if (started > 0 && --started == 0)
        {
            pauseSession();
        }
    }

    public static void onRestart()
    {
        Log.d(LOG_TAG, "restarted");
    }

    public static void onDestroy(Activity activity)
    {
        Log.d(LOG_TAG, "destroyed " + activity.getLocalClassName());
    }

    public static void onBackPressed(Activity activity)
    {
        Log.d(LOG_TAG, "back from " + activity.getLocalClassName());
    }

    /**
     * Ends the current session in the log, if one is running.
     */
    public static void pauseSession()
    {
        // Zero means no session is running, so a second call logs nothing.
        if (sessionStart != 0)
        {
            Log.d(LOG_TAG, "session " + (SystemClock.elapsedRealtime() - sessionStart) + " ms");
            sessionStart = 0;
        }
    }
}
