/*
 * Builds TCP headers with an MSS option of 1436 and, in the second form, a timestamp option. Flags
 * and sequence numbers are written later by the fill methods of TcpPacket.
 */
package com.velledex.packet;

import java.net.InetAddress;

public final class TcpSynPacket extends TcpPacket {
    public TcpSynPacket(InetAddress sourceAddress, int sourcePort, InetAddress destinationAddress, int destinationPort) {
        super(sourceAddress, sourcePort, destinationAddress, destinationPort, 24);
        // Option kind 2 (MSS) with length 4; the value sits at bytes 22 and 23 of the 24-byte
        // header.
        this.buffer.put(this.headerLength + 20, (byte) 2);
        this.buffer.put((this.headerLength + 20) + 1, (byte) 4);
        this.buffer.putShort((this.headerLength + 20) + 2, (short) 1436);
    }

    public TcpSynPacket(InetAddress sourceAddress, int sourcePort, InetAddress destinationAddress, int destinationPort, long tsEcr) {
        // 20 + 4 + 10 = 34 rounds to 36, leaving two zero bytes after the timestamp option that
        // read as end of option list.
        super(sourceAddress, sourcePort, destinationAddress, destinationPort, paddedHeaderLength(new int[]{4, 10}));
        this.buffer.put(this.headerLength + 20, (byte) 2);
        this.buffer.put((this.headerLength + 20) + 1, (byte) 4);
        this.buffer.putShort((this.headerLength + 20) + 2, (short) 1436);
        this.buffer.put(((this.headerLength + 20) + 4) + 0, (byte) 8);
        this.buffer.put(((this.headerLength + 20) + 4) + 1, (byte) 10);
        // TSval is the low 32 bits of the current time in milliseconds; TSecr echoes tsEcr.
        this.buffer.putInt((((this.headerLength + 20) + 4) + 0) + 2, (int) System.currentTimeMillis());
        this.buffer.putInt((((this.headerLength + 20) + 4) + 0) + 6, (int) tsEcr);
    }
}
