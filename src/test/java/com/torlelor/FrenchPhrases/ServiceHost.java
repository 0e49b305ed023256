/*
 * Test helper that stands in for the Android host around AudioCacheService. It starts the service
 * with the app's START action, replays the IntentService starts that Robolectric only records, and
 * waits on each service's worker looper and then the main looper. It also records and sends local
 * broadcasts with CATEGORY_DEFAULT so that they match the service's own, and resets static state
 * between tests.
 */
package com.torlelor.FrenchPhrases;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host's part for the tests: Robolectric only records the intents of startService and
 * startForegroundService, so this runs each through its service and waits for what follows.
 */
final class ServiceHost {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** AudioCacheService as the app starts it, with the START action. */
    static ServiceController<AudioCacheService> startAudioCache() {
        // FileDeleter's work runs at once; its result still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Flags 0 and start id 1 stand for a first, ordinary start.
        return Robolectric.buildService(AudioCacheService.class,
                new Intent("com.torlelor.FrenchPhrases.AudioCache.action.START")).create().startCommand(0, 1);
    }

    /** Runs every recorded start, and those that their results lead to, until none is left. */
    static void runStartedServices() {
        Intent intent;
        // Idling first lets pending main-looper work record its starts before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // This loops rather than running once, because a finished service's broadcasts can lead to
        // new starts that join the queue.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            run(intent);
        }
    }

    /** Creates the intent's IntentService, starts it, waits for its work, destroys it and delivers its broadcasts. */
    static void run(Intent intent) {
        try {
            // A missing class turns into an AssertionError, so the test fails instead of skipping
            // the start.
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
            // The IntentService worker looper is private, so it is read by reflection; idling it
            // runs the queued intent's work to the end.
            Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
            shadowOf(looper).idle();
            controller.destroy();
            // The service's broadcasts are only delivered once the main looper is idled after
            // destroy.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Every local broadcast of these actions from now on. */
    static List<Intent> record(String... actions) {
        List<Intent> intents = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The returned list is live: it grows as broadcasts arrive, so callers read it
                // after idling.
                intents.add(intent);
            }
        }, filter(actions));
        return intents;
    }

    /** The service's broadcasts carry CATEGORY_DEFAULT, so a filter must list it. */
    static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    static void send(Intent intent) {
        LocalBroadcastManager.getInstance(app()).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
        // LocalBroadcastManager delivers sendBroadcast through a main-looper handler, so the idle
        // makes delivery finish before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cache registry and the local receivers outlive a test in the sandbox: this clears them. */
    static void destroy(ServiceController<AudioCacheService> controller) {
        controller.destroy();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCaches", null);
        // Clearing the singleton makes the next getInstance build a fresh manager, which drops
        // every receiver that record registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
