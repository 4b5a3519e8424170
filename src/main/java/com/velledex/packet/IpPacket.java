/*
 * Builds an outgoing IPv4 or IPv6 header in one big-endian buffer that also leaves room for a
 * layer-4 header, which subclasses fill in after this constructor runs. The type of the source
 * address picks the version, and every setter branches on the stored version. Subclasses call
 * ipChecksum once addresses and payload length are known: for IPv4 it finishes the header
 * checksum, and it returns the partial pseudo-header sum that a TCP or UDP checksum continues
 * from.
 */
package com.velledex.packet;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IpPacket {
    private final ChecksumCalculator checksum;
    protected ByteBuffer buffer;
    protected int headerLength;
    /**
     * Holds the IPv4 pseudo-header words not already in the header: a zero byte, the protocol at
     * index 1 and the layer-4 length at index 2; the addresses are summed straight from the
     * header.
     */
    protected final ByteBuffer pseudoHeaderV4;
    /**
     * Eight bytes for IPv6: the upper-layer length is written as a 16-bit word at index 0, or as a
     * 32-bit value by UdpPacket, and the protocol sits at index 7.
     */
    protected final ByteBuffer pseudoHeaderV6;
    protected byte version;

    public IpPacket(InetAddress sourceAddress, InetAddress destinationAddress, int l4HeaderLength) {
        this.checksum = OnesComplementChecksum.INSTANCE;
        if (sourceAddress instanceof Inet4Address) {
            this.pseudoHeaderV6 = null;
            this.pseudoHeaderV4 = ByteBuffer.wrap(new byte[]{0, 0, 0, 0});
            this.version = (byte) 4;
            this.headerLength = 20;
            this.buffer = ByteBuffer.allocate(this.headerLength + l4HeaderLength);
            this.buffer.order(ByteOrder.BIG_ENDIAN);
            // 0x45 is version 4 with a five-word (20-byte) header; total length stays zero until
            // ipChecksum writes it.
            this.buffer.put(new byte[]{0x45, 0, 0, 0});
            // Identification is zero and the Don't Fragment flag is set; clearDontFragment clears
            // this byte.
            this.buffer.put(new byte[]{0, 0, 0x40, 0});
            // TTL 64; the protocol and header checksum are left zero for setProtocol and
            // ipChecksum.
            this.buffer.put(new byte[]{64, 0, 0, 0});
            this.buffer.put(sourceAddress.getAddress());
            this.buffer.put(destinationAddress.getAddress());
        } else if (sourceAddress instanceof Inet6Address) {
            this.pseudoHeaderV6 = ByteBuffer.wrap(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
            this.pseudoHeaderV4 = null;
            this.version = (byte) 6;
            this.headerLength = 40;
            this.buffer = ByteBuffer.allocate(this.headerLength + l4HeaderLength);
            this.buffer.order(ByteOrder.BIG_ENDIAN);
            this.buffer.put(new byte[]{0x60, 0, 0, 0});
            // The IPv6 payload length first holds only the layer-4 header length;
            // pseudoHeaderChecksum rewrites it with the payload included.
            this.buffer.putShort((short) l4HeaderLength);
            // Next Header 6 and hop limit 64; setProtocol overwrites byte 6.
            this.buffer.put((byte) 6);
            this.buffer.put((byte) 64);
            this.buffer.put(sourceAddress.getAddress());
            this.buffer.put(destinationAddress.getAddress());
        } else {
            // Neither version: buffer stays null and version 0, so every version-checked method
            // does nothing and getProtocol returns 0.
            this.pseudoHeaderV6 = null;
            this.pseudoHeaderV4 = null;
        }
    }

    public final ByteBuffer getBuffer() {
        return this.buffer;
    }

    public final void setDefaultHopLimit() {
        if (this.version == (byte) 4) {
            // Overwrites the IPv4 TTL byte; IPv6 packets keep the hop limit set in the
            // constructor.
            this.buffer.put(8, (byte) 49);
        }
    }

    public final void clearDontFragment() {
        if (this.version == (byte) 4) {
            this.buffer.put(6, (byte) 0);
        }
    }

    public final void setProtocol(byte protocol) {
        if (this.version == (byte) 4) {
            this.buffer.put(9, protocol);
            // The pseudo-header copy must match, or the layer-4 checksum would be computed over a
            // stale protocol.
            this.pseudoHeaderV4.put(1, protocol);
        } else if (this.version == (byte) 6) {
            this.buffer.put(6, protocol);
            this.pseudoHeaderV6.put(7, protocol);
        }
    }

    public final byte getProtocol() {
        if (this.version == (byte) 4) {
            return this.buffer.get(9);
        }
        if (this.version == (byte) 6) {
            return this.buffer.get(6);
        }
        return (byte) 0;
    }

    public final void setSourceAddress(InetAddress sourceAddress) {
        if (this.version == (byte) 4) {
            // The relative put moves the buffer position past the address; the subclass build and
            // fill methods rewind before returning.
            this.buffer.position(12);
            this.buffer.put(sourceAddress.getAddress());
        } else if (this.version == (byte) 6) {
            this.buffer.position(8);
            this.buffer.put(sourceAddress.getAddress());
        }
    }

    public final void setDestinationAddress(InetAddress destinationAddress) {
        if (this.version == (byte) 4) {
            this.buffer.position(16);
            this.buffer.put(destinationAddress.getAddress());
        } else if (this.version == (byte) 6) {
            this.buffer.position(24);
            this.buffer.put(destinationAddress.getAddress());
        }
    }

    // Writes the IPv4 header checksum and returns the partial pseudo-header sum for the layer-4 checksum.
    protected final long ipChecksum(int srcPort, int l4Length) {
        if (this.version == (byte) 4) {
            // Total length is the capacity (IP header plus layer-4 header) plus l4Length, the
            // payload bytes not held in this buffer, e.g. 20 + 20 + 100 = 140 for TCP with 100
            // payload bytes.
            this.buffer.putShort(2, (short) (this.buffer.capacity() + l4Length));
            this.buffer.putShort(4, (short) 0);
            // The checksum field must be zero while the header is summed; the stored value is the
            // complement of that sum.
            this.buffer.putShort(10, (short) 0);
            long sum = this.checksum.accumulate(0, this.buffer, 0, this.headerLength);
            this.buffer.putShort(10, (short) ((int) (65535 & (sum ^ -1))));
            // Layer-4 length excludes the IP header: for the example above, 20 + 100 = 120.
            this.pseudoHeaderV4.putShort(2, (short) ((this.buffer.capacity() - this.headerLength) + l4Length));
            sum = this.checksum.accumulate(0, this.pseudoHeaderV4, 0, this.pseudoHeaderV4.capacity());
            // Adds the source and destination addresses at bytes 12 to 19 without copying them
            // into the pseudo-header.
            sum = this.checksum.accumulate(sum, this.buffer, 12, 8);
            return sum;
        } else if (this.version == (byte) 6) {
            return pseudoHeaderChecksum(l4Length);
        } else {
            return 0;
        }
    }

    protected long pseudoHeaderChecksum(int l4Length) {
        // Writes the IPv6 payload length, then sums both addresses at bytes 8 to 39 and the
        // pseudo-header; putting the length in word 0 instead of the low word of the 32-bit field
        // gives the same one's-complement sum.
        this.buffer.putShort(4, (short) ((this.buffer.capacity() - this.headerLength) + l4Length));
        long sum = this.checksum.accumulate(0, this.buffer, 8, 32);
        this.pseudoHeaderV6.putShort(0, (short) ((this.buffer.capacity() - this.headerLength) + l4Length));
        return this.checksum.accumulate(sum, this.pseudoHeaderV6, 0, this.pseudoHeaderV6.capacity());
    }

    public final byte getVersion() {
        return this.version;
    }

    public final int getHeaderLength() {
        return this.headerLength;
    }
}
