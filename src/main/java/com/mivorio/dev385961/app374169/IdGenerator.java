/*
 * Hands out increasing integers starting at 1001. The atomic increment gives concurrent callers
 * different numbers.
 */
package com.mivorio.dev385961.app374169;

import java.util.concurrent.atomic.AtomicInteger;

final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private IdGenerator() {
    }

    /** A number no earlier call returned, for request codes that must differ. */
    static int next() {
        return last.incrementAndGet();
    }
}
