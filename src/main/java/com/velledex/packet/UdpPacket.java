/*
 * Builds a UDP datagram header over IPv4 or IPv6. Its checksum is computed from the pseudo-header,
 * the 8-byte UDP header and a payload held in a separate buffer.
 */
package com.velledex.packet;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public final class UdpPacket extends IpPacket {
    private final ChecksumCalculator checksum;

    public UdpPacket(InetAddress sourceAddress, InetAddress destinationAddress) {
        super(sourceAddress, destinationAddress, 8);
        this.checksum = OnesComplementChecksum.INSTANCE;
        setProtocol((byte) 17);
    }

    /**
     * Counts the 8-byte UDP header into the length, so for 100 payload bytes both the IPv6 payload
     * length and the pseudo-header length are 108; here the length fills the full 32-bit
     * pseudo-header field.
     */
    @Override
    protected final long pseudoHeaderChecksum(int payloadLength) {
        payloadLength += 8;
        this.buffer.putShort(4, (short) payloadLength);
        long sum = this.checksum.accumulate(0, this.buffer, 8, 32);
        this.pseudoHeaderV6.putInt(0, payloadLength);
        return this.checksum.accumulate(sum, this.pseudoHeaderV6, 0, this.pseudoHeaderV6.capacity());
    }

    public final void build(InetSocketAddress source, InetSocketAddress destination, ByteBuffer payload, boolean ip6Only) {
        setSourceAddress(source.getAddress());
        this.buffer.putShort(this.headerLength + 0, (short) source.getPort());
        setDestinationAddress(destination.getAddress());
        this.buffer.putShort(this.headerLength + 2, (short) destination.getPort());
        // Sets the IP lengths and, for IPv4, the header checksum before the UDP header is summed.
        long sum = ipChecksum(0, payload.remaining());
        this.buffer.putShort(this.headerLength + 4, (short) (payload.remaining() + 8));
        // The checksum is zeroed before summing; over IPv4 without ip6Only it stays zero, which
        // UDP reads as no checksum.
        this.buffer.putShort(this.headerLength + 6, (short) 0);
        if (ip6Only || this.version == (byte) 6) {
            // The sum includes the UDP length written above, then the payload from position to
            // limit without consuming it.
            sum = this.checksum.accumulate(sum, this.buffer, this.headerLength, 8);
            sum = this.checksum.accumulate(sum, payload, payload.position(), payload.remaining());
            this.buffer.putShort(this.headerLength + 6, (short) ((int) (65535 & (sum ^ -1))));
        }
        // Rewinds because setSourceAddress and setDestinationAddress moved the position.
        this.buffer.rewind();
    }
}
