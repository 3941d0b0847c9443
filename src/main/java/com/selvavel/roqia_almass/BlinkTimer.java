/*
 * Holds the handler, the task and the 500 ms interval that the receiver and BlinkRunnable use to
 * start, repost and stop the blinking.
 */
package com.selvavel.roqia_almass;

import android.os.Handler;

/**
 * Runs its task every interval while running.
 */
public class BlinkTimer
{
    final Handler handler = new Handler();
    final Runnable task;
    boolean running;
    long interval = 500;

    public BlinkTimer(Runnable aTask)
    {
        task = aTask;
    }
}
