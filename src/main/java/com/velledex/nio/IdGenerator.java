package com.velledex.nio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide counter for numbering instances.
 */
public enum IdGenerator {
    INSTANCE;

    /**
     * Starts at 0; AtomicInteger lets threads share it without locking.
     */
    final AtomicInteger counter = new AtomicInteger();
}
