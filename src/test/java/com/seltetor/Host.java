/*
 * Polls in real time, running queued main-looper work every 10 ms until the condition holds or the
 * time runs out. With a condition of false it just pumps the looper for that long.
 */
package com.seltetor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * The host's waiting: runs the main looper, where callbacks and broadcasts arrive, until a
 * condition holds.
 */
public class Host {
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after idling, so work already posted is taken into account.
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
