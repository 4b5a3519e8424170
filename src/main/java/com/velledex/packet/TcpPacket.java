/*
 * Builds a TCP header after the IP header and computes its checksum from the IP pseudo-header sum,
 * the TCP header and, optionally, a payload held in a separate buffer. The constructor sets ports,
 * data offset and protocol. The fill methods then write the sequence, acknowledgment and flag
 * fields, zero the checksum, sum everything and store the complement. They rewind the buffer, so
 * they run after all other writes.
 */
package com.velledex.packet;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public class TcpPacket extends IpPacket {
    private final ChecksumCalculator checksum2;
    protected int tcpHeaderLength;

    protected TcpPacket(InetAddress sourceAddress, int sourcePort, InetAddress destinationAddress, int destinationPort, int tcpHeaderLength) {
        super(sourceAddress, destinationAddress, tcpHeaderLength);
        this.checksum2 = OnesComplementChecksum.INSTANCE;
        this.tcpHeaderLength = tcpHeaderLength;
        setProtocol((byte) 6);
        this.buffer.putShort(this.headerLength + 0, (short) sourcePort);
        this.buffer.putShort(this.headerLength + 2, (short) destinationPort);
        // Data offset is in 32-bit words in the high nibble: 20 bytes gives 5 << 4 = 0x50.
        this.buffer.put(this.headerLength + 12, (byte) ((tcpHeaderLength / 4) << 4));
        this.buffer.putShort(this.headerLength + 14, (short) 0);
    }

    public TcpPacket(InetAddress sourceAddress, int sourcePort, InetAddress destinationAddress, int destinationPort) {
        this(sourceAddress, sourcePort, destinationAddress, destinationPort, 20);
    }

    public final void setWindow(int window) {
        this.buffer.putShort(this.headerLength + 14, (short) window);
    }

    /**
     * Adds option lengths to the 20-byte base and rounds up to a multiple of 4, e.g. {4, 10} gives
     * 34, rounded to 36.
     */
    public static int paddedHeaderLength(int... optionsLength) {
        int headerLength = 20;
        for (int length : optionsLength) {
            headerLength += length;
        }
        return ((int) Math.ceil(headerLength / 4.0F)) * 4;
    }

    private long checksumOf(long sourceAddress, long destinationAddress, int protocol, int payloadLength) {
        // Computed first so the IP total length and checksum reflect payloadLength before the TCP
        // header is summed.
        long sum = ipChecksum(0, payloadLength);
        // The first two arguments go into the sequence and acknowledgment fields, and protocol
        // goes into the flags byte at offset 13.
        this.buffer.putInt(this.headerLength + 4, (int) (0xFFFFFFFFL & sourceAddress));
        this.buffer.putInt(this.headerLength + 8, (int) (0xFFFFFFFFL & destinationAddress));
        this.buffer.put(this.headerLength + 13, (byte) protocol);
        // The checksum is zeroed so an earlier value is not included in the sum.
        this.buffer.putShort(this.headerLength + 16, (short) 0);
        return this.checksum2.accumulate(sum, this.buffer, this.headerLength, this.tcpHeaderLength);
    }

    public final long fillChecksum(long sourceAddress, long destinationAddress, int protocol) {
        long sum = (-1 ^ checksumOf(sourceAddress, destinationAddress, protocol, 0)) & 65535;
        this.buffer.putShort(this.headerLength + 16, (short) ((int) sum));
        this.buffer.rewind();
        return sum;
    }

    public final long fillChecksumWithPayload(long sourceAddress, long destinationAddress, ByteBuffer payload) {
        // Flags 24 is PSH (8) plus ACK (16).
        long sum = checksumOf(sourceAddress, destinationAddress, 24, payload.remaining());
        // Payload bytes from position to limit are only summed; they are neither copied here nor
        // consumed.
        sum = this.checksum2.accumulate(sum, payload, payload.position(), payload.remaining());
        sum = (-1 ^ sum) & 65535;
        this.buffer.putShort(this.headerLength + 16, (short) ((int) sum));
        this.buffer.rewind();
        return sum;
    }

    public final int getTcpHeaderLength() {
        return this.tcpHeaderLength;
    }
}
