/*
 * Holds one boolean fixed at construction; the no-argument constructor sets it false.
 */
package com.velledex.core;

/**
 * Simple immutable boolean flag.
 */
public final class Flag {

    public Flag() {
        this(false);
    }

    public Flag(boolean flag) {
        this.data = flag;
    }

    private final boolean data;
}
