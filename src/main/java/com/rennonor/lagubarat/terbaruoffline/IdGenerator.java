/*
 * Hands out increasing int ids from one shared atomic counter, seeded with the low 32 bits of the
 * clock at class load so that ids differ between runs.
 */
package com.rennonor.lagubarat.terbaruoffline;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ from each other, also from those of an earlier run of the app. */
public final class IdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    public static int nextId() {
        return nextId.getAndIncrement();
    }
}
