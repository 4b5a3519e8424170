/*
 * Builds an ICMP destination-unreachable message that answers a received IP packet. Addresses are
 * swapped, and the checksum covers the 8-byte ICMP header and the quoted bytes of the original.
 */
package com.velledex.packet;

import java.net.InetAddress;

public final class TcpReplyPacket extends IpPacket {
    private final ChecksumCalculator checksum = OnesComplementChecksum.INSTANCE;

    public TcpReplyPacket(InetAddress sourceAddress, InetAddress destinationAddress) {
        super(sourceAddress, destinationAddress, 8);
        setProtocol((byte) 1);
    }

    public final void fillFrom(IpPacketParser packet) {
        setSourceAddress (packet.getDestination());
        setDestinationAddress(packet.getSource());
        this.buffer.put(this.headerLength + 0, (byte) 3);
        this.buffer.put(this.headerLength + 1, (byte) 0);
        // Quotes the original IP header plus its first 8 payload bytes, e.g. 20 + 8 = 28.
        int responseLength = 8 + packet.getHeaderLength();
        // Only the IPv4 total length and header checksum are needed here (28 + 28 = 56 in the
        // example); the returned pseudo-header sum is discarded.
        ipChecksum(0, responseLength);
        long sum = this.checksum.accumulate(0, this.buffer, this.headerLength, 8);
        long sum2 = this.checksum.accumulate(sum, packet.buffer, 0, responseLength);
        this.buffer.putShort(this.headerLength + 2, (short) ((int) (65535 & (sum2 ^ -1))));
        this.buffer.rewind();
        packet.buffer.position(0);
        // Limits the original buffer to the quoted bytes, so reading it yields exactly the part
        // covered by the checksum.
        packet.buffer.limit(responseLength);
    }
}
