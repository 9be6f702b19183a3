package com.ralteza.schlagerantenne;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ within the process, so PendingIntents built with them never replace
 * each other.
 */
public final class UniqueIds {
    /**
     * The first id is 1001. The atomic increment keeps ids distinct across threads until the
     * counter wraps past Integer.MAX_VALUE.
     */
    private static final AtomicInteger counter = new AtomicInteger(1000);

    private UniqueIds() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
