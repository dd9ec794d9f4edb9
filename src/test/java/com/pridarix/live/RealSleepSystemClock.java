package com.pridarix.live;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's clock, except that SystemClock.sleep sleeps for real. The room's session runs a talker
 * thread that sleeps in a loop (SampleQueue); with the default shadow each sleep moves the clock on by
 * half a second, so every timer of the room (the 30 s resubscription, the call loop) would fire at once.
 * The clock still moves only with the main looper (the tests' waitFor).
 */
@Implements(SystemClock.class)
public class RealSleepSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
