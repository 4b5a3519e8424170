/*
 * Builds a TCP header with a single timestamp option at offset 20 of the 32-byte TCP header; its
 * value and echo fields are set after construction.
 */
package com.velledex.packet;

import java.net.InetAddress;

public final class TcpTimestampPacket extends TcpPacket {
    public TcpTimestampPacket(InetAddress sourceAddress, int sourcePort, InetAddress destinationAddress, int destinationPort) {
        super(sourceAddress, sourcePort, destinationAddress, destinationPort, paddedHeaderLength(new int[]{10}));
        this.buffer.put(this.headerLength + 20, (byte) 8);
        this.buffer.put((this.headerLength + 20) + 1, (byte) 10);
    }

    public final void setEchoTimestamp(long tsEcr) {
        // Offset 20 + 4 + 2 = 26 is the TSecr field, 6 bytes into the option.
        this.buffer.putInt(((this.headerLength + 20) + 4) + 2, (int) tsEcr);
    }

    public final long getEchoTimestamp() {
        return this.buffer.getInt(((this.headerLength + 20) + 4) + 2);
    }

    public final void setTimestampValue(long tsVal) {
        // Offset 22 is TSval, right after the kind and length bytes.
        this.buffer.putInt((this.headerLength + 20) + 2, (int) tsVal);
    }
}
