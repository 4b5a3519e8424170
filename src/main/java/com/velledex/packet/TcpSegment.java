/*
 * Parses a TCP header, with its MSS, window-scale, SACK-permitted and timestamp options, from a
 * ProxyBuffer's data at a given offset into plain fields, all in the constructor. Getters expose
 * those fields. getEndOffset gives where the payload starts, for callers such as TlsUtils, and
 * describe and toFlagString render the fields as text. TcpState lists connection states; TcpFlag
 * lists flags in bit order, so each ordinal is its bit position.
 */
package com.velledex.packet;

import com.velledex.proxyserver.ProxyBuffer;

import java.nio.ByteBuffer;

public final class TcpSegment { 
    private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0).asReadOnlyBuffer();
    /**
     * Cached once because values() returns a new array on each call.
     */
    private static final TcpFlag[] FLAGS = TcpFlag.values();
    protected ByteBuffer buffer;
    protected int dataLength;
    protected long echoTimestamp;
    protected int flags;
    protected boolean hasMss;
    protected boolean hasSack;
    protected boolean hasTimestamps;
    protected boolean hasWindowScale;
    protected int headerLength;
    protected int mss;
    protected int destinationPort;
    protected int offset;
    protected ProxyBuffer packet;
    protected int sourcePort;
    protected long senderTimestamp;
    protected long ackNumber;
    protected long sequenceNumber;
    protected int window;
    protected int windowScale;

    public enum TcpState {
        LISTEN,
        SYN_RECEIVED,
        ESTABLISHED,
        FIN_WAIT_1,
        FIN_WAIT_2,
        CLOSE_WAIT,
        CLOSING,
        LAST_ACK,
        TIME_WAIT,
        CLOSED
    }

    /**
     * Ordinal equals bit position in the flags byte: FIN is bit 0 (0x01), ACK is bit 4 (0x10) and
     * CWR is bit 7 (0x80).
     */
    enum TcpFlag {
        FIN,
        SYN,
        RST,
        PSH,
        ACK,
        URG,
        ECE,
        CWR
    }

    /**
     * packetLength is the segment length from offset, so dataLength is what remains after the
     * header, e.g. 60 - 32 = 28.
     */
    public TcpSegment(ProxyBuffer packet, int offset, int packetLength) {
        this.packet = packet;
        this.buffer = packet.data;
        this.offset = offset;
        this.sourcePort = this.buffer.getShort(offset + 0) & 65535;
        this.destinationPort = this.buffer.getShort(offset + 2) & 65535;
        // Masking to 32 bits keeps sequence and acknowledgment numbers unsigned in a long.
        this.sequenceNumber = ((long) this.buffer.getInt(offset + 4)) & 4294967295L;
        this.ackNumber = ((long) this.buffer.getInt(offset + 8)) & 4294967295L;
        // Data offset is the high nibble in words; shifting right by 2 instead of 4 multiplies by
        // 4, so 0x50 gives 20 and 0x80 gives 32.
        this.headerLength = (this.buffer.get(offset + 12) & 240) >> 2;
        // Signed byte: with CWR set the value is negative, but bit tests on the low eight bits
        // still hold.
        this.flags = this.buffer.get(offset + 13);
        this.window = this.buffer.getShort(offset + 14) & 65535;
        this.dataLength = packetLength - this.headerLength;
        parseOptions();
    }

    /**
     * Leaves every field zero or null.
     */
    public TcpSegment() {
    }

    public final ProxyBuffer getPacket() {
        return this.packet;
    }

    public final int getHeaderLength() {
        return this.headerLength;
    }

    public final int getSourcePort() {
        return this.sourcePort;
    }

    public final int getDestinationPort() {
        return this.destinationPort;
    }

    public final int getEndOffset() {
        return this.offset + this.headerLength;
    }

    public final int getDataLength() {
        return this.dataLength;
    }

    /**
     * True only if every bit of bitmask is set, e.g. 0x12 matches SYN|ACK but not 0x13.
     */
    public final boolean hasFlag(int bitmask) {
        return (this.flags & bitmask) == bitmask;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final String getFlagNames() {
        return toFlagString(this.flags);
    }

    public final long getSequenceNumber() {
        return this.sequenceNumber;
    }

    public final long getAckNumber() {
        return this.ackNumber;
    }

    public final int getWindow() {
        return this.window;
    }

    public final int getMss() {
        return this.mss;
    }

    public final int getWindowScale() {
        return this.windowScale;
    }

    public final boolean hasSack() {
        return this.hasSack;
    }

    public final boolean hasTimestamps() {
        return this.hasTimestamps;
    }

    public final long getSenderTimestamp() {
        return this.senderTimestamp;
    }

    /**
     * offsetTo is subtracted from the sequence number to show it relative to a base, e.g. seq 1000
     * with base 900 shows 100.
     */
    public final String describe(long offsetTo) {
        StringBuilder sb = new StringBuilder();
        sb.append("seq=");
        sb.append(this.sequenceNumber);
        sb.append(" (");
        sb.append(this.sequenceNumber - offsetTo);
        sb.append("");
        sb.append(this.ackNumber);
        sb.append(", flags[");
        sb.append(this.flags);
        sb.append("]=");
        sb.append(getFlagNames());
        sb.append(", win=");
        sb.append(this.window);
        if (this.hasWindowScale) {
            sb.append(", scale=");
            sb.append(this.windowScale);
        }
        if (this.hasMss) {
            sb.append("");
            sb.append(this.mss);
        }
        if (this.hasSack) {
            sb.append(", sack=");
            sb.append("Y");
        }
        if (this.hasTimestamps) {
            sb.append(", senderTs=");
            sb.append(this.senderTimestamp);
            sb.append(", echoTs=");
            sb.append(this.echoTimestamp);
        }
        sb.append(", dataLen=").append(this.dataLength);
        return sb.toString();
    }

    private void parseOptions() {
        // Options exist only past the fixed 20 bytes; with no options every option flag stays
        // false.
        if (this.headerLength > 20) {
            int end = this.offset + this.headerLength;
            int i = this.offset + 20;
            while (i < end) {
                byte kind = this.buffer.get(i);
                // End-of-option-list stops parsing.
                if (kind == (byte) 0) {
                    return;
                }
                // NOP is a single byte with no length field.
                if (kind == (byte) 1) {
                    i++;
                    continue;
                }
                if (i + 1 >= end) {
                    return;
                }
                int optionLength = this.buffer.get(i + 1) & 255;
                // A malformed or overrunning length ends parsing and keeps the options already
                // read.
                if (optionLength < 2 || i + optionLength > end) {
                    return;
                }
                switch (kind) {
                    case (byte) 2:
                        this.hasMss = true;
                        this.mss = this.buffer.getShort(i + 2) & 65535;
                        i += optionLength;
                        break;
                    case (byte) 3:
                        this.hasWindowScale = true;
                        this.windowScale = this.buffer.get(i + 2) & 255;
                        i += optionLength;
                        break;
                    case (byte) 4:
                        // SACK-permitted carries no data; only its presence is recorded.
                        this.hasSack = true;
                        i += optionLength;
                        break;
                    case (byte) 8:
                        this.hasTimestamps = true;
                        // TSval and TSecr follow the kind and length bytes and are read as
                        // unsigned 32-bit values.
                        this.senderTimestamp = this.buffer.getInt(i + 2) & 0xFFFFFFFFL;
                        this.echoTimestamp = this.buffer.getInt(i + 6) & 0xFFFFFFFFL;
                        i += optionLength;
                        break;
                    // Unknown kinds are skipped by their length.
                    default:
                        i += optionLength;
                        break;
                }
            }
        }
    }

    /**
     * Joins set flag names with '|' in bit order, e.g. 0x12 gives SYN|ACK and 0 gives an empty
     * string.
     */
    public static final String toFlagString(int packedFlags) {
        StringBuilder sb = new StringBuilder();
        boolean hasSeparator = false;
        for (TcpFlag flag : FLAGS) {
            // Once any flag is written, later flags get a separator.
            hasSeparator |= appendFlag(packedFlags, flag, sb, hasSeparator);
        }
        return sb.toString();
    }

    private static final boolean appendFlag(int packedFlags, TcpFlag flag, StringBuilder sb, boolean hasSeparator) {
        // Tests the bit at the flag's ordinal.
        if ((packedFlags & (1 << flag.ordinal())) == 0) {
            return false;
        }
        if (hasSeparator) {
            sb.append("|");
        }
        sb.append(flag.name());
        return true;
    }
}
