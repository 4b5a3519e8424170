/*
 * Computes the 16-bit one's-complement sum behind the IP, TCP, UDP and ICMP checksums built here.
 * The sum is returned uncomplemented, so callers can chain several ranges and complement once at
 * the end.
 */
package com.velledex.packet;

import java.nio.ByteBuffer;

public class OnesComplementChecksum implements ChecksumCalculator {
    public static ChecksumCalculator INSTANCE = new OnesComplementChecksum();

    // Adds 16-bit big-endian words to the running sum, folding the carry back in.
    @Override
    public long accumulate(long sum, ByteBuffer bytes, int offset, int length) {
        // Direct buffers expose no array, so they are read with absolute get; neither path moves
        // the buffer position.
        if (bytes.isDirect()) {
            while (length > 1) {
                sum += (long) (((bytes.get(offset) << 8) & 65280) | (bytes.get(offset + 1) & 255));
                if ((-65536 & sum) > 0) {
                    // End-around carry: 0xFFFF + 0x0002 = 0x10001 folds to 0x0001 + 1 = 0x0002,
                    // and a sum starting at or below 0xFFFF stays there after each fold.
                    sum = (65535 & sum) + 1;
                }
                offset += 2;
                length -= 2;
            }
            // A trailing odd byte is the high half of a word padded with zero, e.g. 0xAB adds
            // 0xAB00.
            if (length > 0) {
                sum += (long) ((bytes.get(offset) << 8) & 65280);
                if ((sum & -65536) > 0) {
                    sum = (65535 & sum) + 1;
                }
            }
            return sum;
        }
        byte[] array = bytes.array();
        while (length > 1) {
            sum += (long) (((array[offset] << 8) & 65280) | (array[offset + 1] & 255));
            if ((-65536 & sum) > 0) {
                sum = (65535 & sum) + 1;
            }
            offset += 2;
            length -= 2;
        }
        // Same odd-byte padding as the direct path.
        if (length > 0) {
            sum += (long) (((array[offset] << 8) & 65280) | 0);
            if ((sum & -65536) > 0) {
                sum = (65535 & sum) + 1;
            }
        }
        return sum;
    }
}
