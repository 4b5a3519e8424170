/*
 * Helpers for inspecting TLS data: a hex dump, extraction of the SNI host name from a ClientHello
 * record, and checks of the record content type at the start of a TCP payload.
 */
package com.velledex.packet;

public final class TlsUtils { 
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * length is an end index, not a count; each byte becomes two uppercase digits followed by ",
     * ", e.g. {0x16, 0x03} gives "16, 03, ".
     */
    public static String toHex(byte[] bytes, int i, int length) {
        StringBuilder sb = new StringBuilder();
        while (i < length) {
            int b = bytes[i] & 255;
            sb.append("");
            sb.append(HEX_DIGITS[b >>> 4]);
            sb.append(HEX_DIGITS[b & 15]);
            sb.append(", ");
            i++;
        }
        return sb.toString();
    }

    // Walks a TLS ClientHello record and appends the first host_name of the server_name extension.
    // Returns the builder length on success, 0 if none was found, or a negative code otherwise.
    public static int extractSni(byte[] data, int i, int length, StringBuilder stringBuilder) {
        // off starts after the 5-byte record header (type, version, length).
        int off = i + 5;
        if (length < 5) {
            return -1;
        }
        // A high bit in byte 0 with byte 2 equal to 1 is the SSLv2-style hello layout, reported as
        // -2.
        if ((data[i + 0] & 128) > 0 && data[i + 2] == (byte) 1) {
            return -2;
        }
        // -3 marks a record that is not a handshake (22).
        if (data[i] != (byte) 22) {
            return -3;
        }
        byte b = data[i + 1];
        byte b2 = data[i + 2];
        // Record versions below major 3 are refused.
        if (b < (byte) 3) {
            return -2;
        }
        // From here length is an end index: the smaller of the input end and the record end, e.g.
        // i = 0, 300 bytes in and record length 255 give min(300, 260) = 260.
        length = Math.min(i + length, off + ((data[i + 3] & 255) << 8) + (data[i + 4] & 255));
        if (off + 1 > length) {
            return -1;
        }
        // Handshake type must be 1, ClientHello.
        if (data[off] != (byte) 1) {
            return -3;
        }
        // Skips handshake type (1), length (3), client version (2) and random (32), 38 bytes in
        // all, to the session id length byte; e.g. off 5 gives 43.
        i = off + 38;
        if (i + 1 > length) {
            return -1;
        }
        // Skips the session id to the 2-byte cipher suites length.
        off = i + ((data[i] & 255) + 1);
        if (off + 2 > length) {
            return -1;
        }
        // Skips the cipher suites to the compression methods length byte.
        off += (((data[off] & 255) << 8) + (data[off + 1] & 255)) + 2;
        if (off + 1 > length) {
            return -1;
        }
        off += (data[off] & 255) + 1;
        // A version 3.0 hello that ends right after the compression methods has no extensions and
        // returns -2.
        if (off == length && b == (byte) 3 && b2 == (byte) 0) {
            return -2;
        }
        off += 2;
        if (off > length) {
            return -1;
        }
        // Total length of the extensions block.
        int length2 = ((data[off - 2] & 255) << 8) + (data[off - 1] & 255);
        if (off < 0) {
            return -1;
        }
        if (length2 < 0) {
            return -1;
        }
        int extensionsStart = off;
        while (true) {
            i = off + 4;
            // Stops when the next 4-byte extension header would lie past the extensions block.
            if (i - extensionsStart > length2) {
                break;
            }
            if (i > length) {
                return -1;
            }
            int extensionLength = ((data[off + 2] & 255) << 8) + (data[off + 3] & 255);
            // Extension type 0 is server_name.
            if (data[off] == (byte) 0 && data[off + 1] == (byte) 0) {
                int extensionEnd = i + extensionLength;
                if (extensionEnd > length) {
                    return -1;
                }
                if (i < 0) {
                    return -1;
                }
                if (extensionLength < 0) {
                    return -1;
                }
                // Skips the 2-byte server name list length; each entry is a type byte and a 2-byte
                // length before the name.
                int nameOff = i + 2;
                while (true) {
                    int nameStart = nameOff + 3;
                    if (nameStart - i >= extensionLength) {
                        break;
                    }
                    int nameLength = ((data[nameOff + 1] & 255) << 8) + (data[nameOff + 2] & 255);
                    if (nameStart + nameLength > length) {
                        return -1;
                    }
                    if (data[nameOff] == (byte) 0) {
                        // Decoded with the platform default charset; the returned length includes
                        // anything the builder already held.
                        stringBuilder.append(new String(data, nameStart, nameLength));
                        return stringBuilder.length();
                    }
                    nameOff += 3 + nameLength;
                }
                // Entries must end exactly at the extension end; otherwise the extension is
                // malformed.
                if (nameOff != extensionEnd) {
                    return -1;
                }
                return 0;
            }
            off += 4 + extensionLength;
        }
        // Without server_name, the extensions must fill the declared block exactly for a 0 result.
        if (off != extensionsStart + length2) {
            return -1;
        }
        return 0;
    }

    public static boolean isHandshake(TcpSegment tcpSegment) {
        // Reads the first TCP payload byte as a TLS content type: 22 is handshake and 23 is
        // application data.
        return tcpSegment.getPacket().data.get(tcpSegment.getEndOffset()) == (byte) 22;
    }

    public static boolean isApplicationData(TcpSegment tcpSegment) {
        return tcpSegment.getPacket().data.get(tcpSegment.getEndOffset()) == (byte) 23;
    }
}
