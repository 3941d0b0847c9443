/*
 * Stands in for the Android host the tests need. It makes bindService reach one real AudioService
 * and gives every MediaPlayer source a fixed duration. It drains started-service intents by
 * building and running each service on the test thread, idling the main looper between steps so
 * broadcasts and posted work are delivered.
 */
package com.selvavel.roqia_almass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;

/**
 * Does the host's part for the tests: binds a real AudioService, runs the services that the app
 * starts, and gives MediaPlayer its media.
 */
class Host
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One AudioService for the Host's whole life, shared by binding and by started intents, so
     * tests can read its state.
     */
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    ActivityController<Audio27421> controller;
    Audio27421 activity;

    Host()
    {
        // The default track length is 3000 ms.
        this(3000);
    }

    /** @param duration of every track, in milliseconds */
    Host(int duration)
    {
        // Every source reports this duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
        Intent bind = new Intent("com.example.roqia_almass.audio.action.START", null, app, AudioService.class);
        // A bindService call with this intent connects to audioService's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioService.class), audioService.onBind(bind));
    }

    /** Opens the screen and runs what it starts until its playlist shows. */
    Audio27421 start()
    {
        // setup drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(Audio27421.class).setup();
        activity = controller.get();
        runServices();
        return activity;
    }

    /** Runs each service intent that the app has started, then delivers the broadcasts. */
    void runServices()
    {
        // Idles first so work already posted to the main looper can start services.
        idle();
        // Each run may start more services; the loop ends only when none are queued.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            run(intent);
            idle();
        }
    }

    void run(Intent intent)
    {
        try
        {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Start commands for AudioService go to the bound instance rather than a new one.
            if (type == AudioService.class)
            {
                audioService.onStartCommand(intent, 0, 1);
                return;
            }
            Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
            if (service instanceof IntentService)
            {
                // onHandleIntent is protected, so it is called by reflection; the work runs
                // synchronously on this thread instead of the IntentService's own worker.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            else
            {
                service.onStartCommand(intent, 0, 1);
            }
        }
        catch (ReflectiveOperationException e)
        {
            // Any reflection failure fails the test.
            throw new AssertionError(e);
        }
    }

    void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
