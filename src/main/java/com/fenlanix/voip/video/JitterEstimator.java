package com.fenlanix.voip.video;

/**
 * Measures a frame rate from frame timestamps (milliseconds) over a window of one second of
 * frames. Until enough samples arrived the estimate is the rate it was started with.
 */
class JitterEstimator {

    private final long[] samples = new long[120];
    private int count;
    private int head;
    private double rate;

    JitterEstimator(int initialRate) {
        reset(initialRate);
    }

    /** Starts over from the given rate. */
    void reset(int initialRate) {
        count = 0;
        head = 0;
        rate = initialRate;
    }

    void addSample(long timestampMs) {
        samples[head] = timestampMs;
        head = (head + 1) % samples.length;
        if (count < samples.length) {
            count++;
        }
        // The oldest sample kept is dropped once the window spans more than a second.
        while (count > 2 && timestampMs - samples[oldestIndex()] > 1000) {
            count--;
        }
        if (count >= 2) {
            long span = timestampMs - samples[oldestIndex()];
            if (span > 0) {
                rate = (count - 1) * 1000.0 / span;
            }
        }
    }

    private int oldestIndex() {
        return (head - count + samples.length) % samples.length;
    }

    /** True once the samples span most of a second, so the estimate no longer jumps. */
    boolean isStable() {
        if (count < 2) {
            return false;
        }
        long newest = samples[(head - 1 + samples.length) % samples.length];
        return newest - samples[oldestIndex()] >= 900;
    }

    /** The measured rate, in frames per second. */
    double getIntervalMs() {
        return rate;
    }
}
