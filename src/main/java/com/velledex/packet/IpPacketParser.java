/*
 * Reads the version, addresses, protocol and header length of a received IPv4 or IPv6 packet once,
 * in the constructor. Getters return those stored fields or read the length fields of the same
 * buffer. Addresses are copied out of the buffer's backing array, so the buffer must be
 * array-backed.
 */
package com.velledex.packet;

import com.velledex.core.TextUtils2;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public final class IpPacketParser {
    public static final byte[] EMPTY = new byte[0];
    protected ByteBuffer buffer;
    protected int headerLength;
    protected int protocol;
    protected InetAddress source;
    protected InetAddress destination;
    protected int version;

    public IpPacketParser(ByteBuffer data) {
        this.buffer = data;
        // This is an arithmetic shift of a signed byte: 0x45 gives 4 and 0x60 gives 6, but a first
        // byte of 0x80 or more gives a negative value and leaves all fields unset.
        this.version = data.get(0) >> 4;
        try {
            if (this.version == 4) {
                byte[] first4bytes = new byte[4];
                byte[] bytes = data.array();
                System.arraycopy(bytes, 12, first4bytes, 0, 4);
                this.source = InetAddress.getByAddress(first4bytes);
                System.arraycopy(bytes, 16, first4bytes, 0, 4);
                this.destination = InetAddress.getByAddress(first4bytes);
                // IHL counts 32-bit words, so 0x45 gives 5 * 4 = 20 bytes.
                this.headerLength = (this.buffer.get(0) & 15) * 4;
                // This is a signed read, so protocol numbers above 127 come out negative.
                this.protocol = this.buffer.get(9);
            } else if (this.version == 6) {
                byte[] first16bytes = new byte[16];
                System.arraycopy(data.array(), 8, first16bytes, 0, 16);
                this.source = InetAddress.getByAddress(first16bytes);
                System.arraycopy(data.array(), 24, first16bytes, 0, 16);
                this.destination = InetAddress.getByAddress(first16bytes);
                // Protocol comes from the Next Header byte, and the header length is taken as the
                // fixed 40 bytes.
                byte extensionHeader = this.buffer.get(6);
                for (byte listed : EMPTY) {
                    if (listed == extensionHeader) {
                        extensionHeader = -1;
                        break;
                    }
                }
                this.protocol = extensionHeader;
                this.headerLength = 40;
            }
        } catch (UnknownHostException ex) {
            // On failure the stack trace is printed, and fields not yet assigned keep their
            // defaults.
            ex.printStackTrace();
        }
    }

    /**
     * Leaves buffer null and version 0, so getPayloadLength returns 0.
     */
    public IpPacketParser() {
    }

    public final int getHeaderLength() {
        return this.headerLength;
    }

    public final int getVersion() {
        return this.version;
    }

    public final int getProtocol() {
        return this.protocol;
    }

    public final int getPayloadLength() {
        if (this.version == 4) {
            // IPv4 total length covers the header, so the header is subtracted, e.g. 60 - 20 = 40;
            // the mask keeps lengths above 32767 positive.
            return (this.buffer.getShort(2) & 65535) - this.headerLength;
        }
        if (this.version == 6) {
            // IPv6 payload length already excludes the 40-byte fixed header.
            return this.buffer.getShort(4) & 65535;
        }
        return 0;
    }

    public final String getDump() {
        return TextUtils2.toHex(this.buffer);
    }

    public final InetAddress getSource() {
        return this.source;
    }

    public final InetAddress getDestination() {
        return this.destination;
    }

    public final ByteBuffer getBuffer() {
        return this.buffer;
    }
}
