package com.ixlerel.dev364091.app614400;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes for PendingIntents: two with equal intents and codes are one, and the
 * later one would hand on the earlier one's extras. Seeded from the clock, so that the codes of
 * a new process differ from those an earlier one left with the system.
 */
public class IdGenerator {

    /**
     * The clock's ms are cut to an int, so the seed may be negative. Later codes wrap past
     * Integer.MAX_VALUE.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    public static int next() {
        return lastId.incrementAndGet();
    }
}
