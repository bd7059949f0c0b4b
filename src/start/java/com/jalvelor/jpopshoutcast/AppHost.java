package com.jalvelor.jpopshoutcast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The app's host under Robolectric, for the start and the tests: launches it and lets it run. */
final class AppHost {

    private AppHost() {}

    /** Starts the activity that the launch intent for the app's package names, as a launcher does. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (ActivityController<MainActivity>) (ActivityController<?>)
                Robolectric.buildActivity(activity, intent).setup();
    }

    /**
     * Runs the main looper in step with real time, so that the app's Timer, tasks and player go on,
     * until the condition holds or the time is up. Returns whether it held.
     */
    static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return true;
    }
}
