package com.lorvivex.ghostsoundsuarahantu;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ from each other within the process. */
public final class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {}

    public static int next() {
        // Atomic and starting at 1, so threads get distinct codes until the int overflows.
        return last.incrementAndGet();
    }
}
