/*
 * Shared helpers for the Robolectric tests. launch builds MainActivity from the package's launcher
 * intent and runs it through setup. await repeatedly drains the main looper until a condition
 * holds, or fails after about three seconds of real time. text reads a TextView's content by id.
 */
package com.example.wpx_android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** MainActivity started as the launcher starts it, and the waits for what the USB reader hands on. */
final class App {
    private App() {}

    static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Runs the main looper, without moving its clock, until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        // The deadline uses wall-clock time because idling the looper does not advance real time;
        // the sleep below lets work outside the main looper progress between checks.
        long deadline = System.currentTimeMillis() + 3000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked after the last idle and before the deadline test, so a
            // result that lands right at the deadline still passes.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(MainActivity activity, int id) {
        // Throws ClassCastException if the view is not a TextView and NullPointerException if no
        // view has the id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
