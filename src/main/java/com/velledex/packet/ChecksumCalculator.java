/*
 * Contract for adding a byte range of a buffer to a running checksum.
 */
package com.velledex.packet;

import java.nio.ByteBuffer;

public interface ChecksumCalculator {
    long accumulate(long sum, ByteBuffer buffer, int offset, int length);
}
