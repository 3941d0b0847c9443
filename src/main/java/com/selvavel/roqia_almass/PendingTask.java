/*
 * A single cancel method, whose flag says whether work already running may be interrupted.
 */
package com.selvavel.roqia_almass;

/**
 * Work that the screen cancels when it stops.
 */
public interface PendingTask
{
    boolean cancel(boolean mayInterruptIfRunning);
}
