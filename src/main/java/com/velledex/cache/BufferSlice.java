package com.velledex.cache;

import java.nio.ByteBuffer;

/**
 * A byte buffer together with a position
 */
public final class BufferSlice {
    private final ByteBuffer buffer;

    /** Position of the slice */
    public final long position;

    /**
     * Constructs a new BufferSlice based on the specified buffer and position
     *
     * @param buffer Source buffer
     * @param offset Position of the slice
     */
    public BufferSlice(ByteBuffer buffer, int offset) {
        this.buffer = buffer;
        // The int offset is widened to long.
        this.position = offset;
    }
}
