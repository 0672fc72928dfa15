package com.zentetor.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the main looper while the app waits on real sockets (the sensor stand-in), until a
 * condition holds.
 */
public final class MainLooper {

    private MainLooper() {
    }

    /** Idles the main looper and lets its clock run until the condition holds; fails after timeoutMs. */
    public static void until(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            // The condition is checked before the timeout, so one that already holds returns
            // without stepping.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            step(20);
        }
    }

    /** Lets the app run for ms of looper time, and at least as long in real time. */
    public static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) step(20);
    }

    private static void step(long ms) throws InterruptedException {
        // First run what is due now. The sleep then lets socket threads work in real time, and
        // idleFor advances the looper clock so delayed posts fire too.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }
}
