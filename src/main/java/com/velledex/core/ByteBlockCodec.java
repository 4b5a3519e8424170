package com.velledex.core;

import java.util.Arrays;

/**
 * Superclass for byte block-based [en|de]coders.
 */
public abstract class ByteBlockCodec {

    /** Number of bytes in each full block of unencoded data. */
    private final int unitSize = 3;

    /**
     * Number of encoded bytes in each unit.
     */
    private final int encodedUnitSize = 4;

    /**
     * Note {@code lineLength} is rounded down to the nearest
     * multiple of the encoded block size. If {@code lineSeparatorLength} is zero, then chunking is disabled.
     */
    protected final int lineLength;

    /**
     * Size of the line separator. Only used when {@code lineLength} is greater than zero.
     */
    private final int lineSeparatorLength;

    /**
     * Legacy octet pad byte; the equal sign.
     */
    @Deprecated
    protected final byte legacyPadByte = 61;

    /**
     * Octet pad byte; the equal sign.
     */
    protected final byte padByte = 61;

    /**
     * Convenience for {@link ByteBlockCodec#ByteBlockCodec(int, int, byte)}.
     *
     * @param lineLength       Each line of encoded data will be at most this many
     *                         <strong>bytes</strong> (not characters) in length. A value <= 0 means no line separators.
     * @param lineSeparatorLength Each line of encoded data is suffixed by a line separator this many <strong>bytes</strong>
     *                            (not characters) in length.
     */
    protected ByteBlockCodec(final int lineLength, final int lineSeparatorLength) {
        // The third argument is always zero here and is never read by the target constructor.
        this(lineLength, lineSeparatorLength, (byte) 0);
    }

    /**
     * Creates a new instance. Lines will be separated with a line separator this many <strong>bytes</strong> in length.
     *
     * @param lineLength       Each line of encoded data will be at most this many
     *                         <strong>bytes</strong> (not characters) in length, not counting the length of the line
     *                         separator. A value {@code <= 0} means no line separators.
     * @param lineSeparatorLength Each line of encoded data is suffixed by a line separator this many <strong>bytes</strong>
     *                            (not characters) in length.
     * @param padByte          ignored; the pad byte is always the equal sign.
     */
    private ByteBlockCodec(final int lineLength, final int lineSeparatorLength, final byte padByte) {

        // Both a positive line length and a positive separator length are needed to enable
        // chunking; e.g. lineLength 76 stays 76, 78 becomes 76, and any value below 4 becomes 0,
        // which also disables chunking.
        this.lineLength = lineLength > 0 && lineSeparatorLength > 0 ?
                (lineLength / 4) * 4 :
                0;

        this.lineSeparatorLength = lineSeparatorLength;

    }

    /**
     * Returns 0 once the buffer has been dropped, so callers never see stale pos and readPos
     * values.
     */
    private static int available(final CodecContext context) {
        return context.buffer != null ? context.pos - context.readPos : 0;
    }

    /**
     * Allocates the buffer, or doubles its size if it already exists.
     *
     * @return the {@code buffer} array.
     */
    private static byte[] grow(final CodecContext context) {
        // A fresh buffer resets both cursors; a grown buffer keeps them, since the contents are
        // copied to the same offsets.
        if (context.buffer == null) {
            context.buffer = new byte[8192];
            context.pos = 0;
            context.readPos = 0;
        } else {
            // Doubling happens only once, so a request larger than the current length plus its
            // spare room can still leave the buffer too small.
            final byte[] b = new byte[context.buffer.length * 2];
            System.arraycopy(context.buffer, 0, b, 0, context.buffer.length);
            context.buffer = b;
        }
        return context.buffer;
    }

    /**
     * Ensures that the buffer has room for {@code size} bytes.
     *
     * @param size        minimum spare space required.
     * @param context the context to be used.
     * @return {@code buffer} the buffer array which is guaranteed to have room for {@code size} bytes.
     */
    protected static byte[] ensureBuffer(final int size, final CodecContext context) {
        // Growth also happens when the buffer is null, so callers may rely on a non-null array
        // being returned.
        return context.buffer == null || context.buffer.length < context.pos + size ?
                grow(context) :
                context.buffer;
    }

    /**
     * Copies up to {@code bAvail} buffered bytes into the start of {@code b}.
     *
     * @param b       the array to copy into.
     * @param bAvail  the maximum number of bytes to copy.
     * @param context the context to be used.
     * @return the number of bytes copied, or -1 if there is no buffer and EOF was reached.
     */
    static int readResults(final byte[] b, final int bAvail, final CodecContext context) {
        // Copies at most bAvail bytes; any remainder stays buffered for the next call.
        if (context.buffer != null) {
            final int len = Math.min(available(context), bAvail);
            System.arraycopy(context.buffer, context.readPos, b, 0, len);
            context.readPos += len;
            // Dropping the buffer here lets the next encode or decode start with fresh cursors
            // through grow.
            if (context.readPos >= context.pos) {
                // everything has been read, drop the buffer
                context.buffer = null;
            }
            return len;
        }
        // Returns -1 only when nothing is buffered and EOF is set; otherwise 0 means no data yet.
        if (context.eof) {
            return -1;
        }
        return 0;
    }

    /**
     * Returns whether or not the {@code octet} is in this alphabet.
     *
     * @param octet The value to test.
     * @return {@code true} if the value is defined in this the alphabet, {@code false} otherwise.
     */
    protected abstract boolean isInAlphabet(byte octet);

    /**
     * Tests a given byte array to see if it contains any characters within the alphabet or PAD.
     *
     * <p>Intended for use in checking line-ending arrays
     *
     * @param arrayOctet byte array to test
     * @return {@code true} if any bytes are valid characters in the alphabet or PAD; {@code false} otherwise
     */
    protected final boolean containsAlphabetOrPad(final byte[] arrayOctet) {
        // A null array counts as containing no alphabet or pad bytes.
        if (arrayOctet == null) {
            return false;
        }
        for (final byte element : arrayOctet) {
            // The pad byte is checked first, so it is found even if isInAlphabet rejects it.
            if (padByte == element || isInAlphabet(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compute the encoded length of a byte array given this Codec's encoding parameters.
     *
     * @param pArray The data which should be encoded.
     * @return The calculated encoded length based on the length of {@code pArray}.
     */
    public final long getEncodedLength(final byte[] pArray) {
        // Calculate non-chunked size - rounded up to allow for padding
        // cast to long is needed to avoid possibility of overflow
         final long len = (long) ((pArray.length + unitSize - 1) / unitSize) * encodedUnitSize;
        // Example: 10 input bytes give 4 units, or 16 bytes; with lineLength 8 and a 2-byte
        // separator that adds 2 lines times 2, for 20.
        if (lineLength > 0) {  // We're using chunking
            // Round up to nearest multiple
            return len + ((len + lineLength - 1L) / lineLength) * lineSeparatorLength;
        }
        return len;
     }

    /**
     * Encodes a byte buffer in place.
     *
     * @param inBuffer    The input buffer containing input bytes.
     * @param inPos       The position in {@code inBuffer} to read bytes.
     * @param inAvail     The number of valid bytes in {@code inBuffer}.
     * @param context The context to be used.
     */
    abstract void encode(final byte[] inBuffer, int inPos, int inAvail, final CodecContext context);

    /**
     * Decodes a byte buffer in place.
     *
     * @param inBuffer    The input buffer containing input bytes.
     * @param inPos       The position in {@code inBuffer} to read bytes.
     * @param inAvail     The number of valid bytes in {@code inBuffer}.
     * @param context The context to be used.
     */
    abstract void decode(final byte[] inBuffer, int inPos, int inAvail, final CodecContext context);

    /**
     * Holds thread context so classes can be thread-safe.
     *
     * This class is not itself thread-safe; each thread must allocate its own copy.
     *
     */
    static final class CodecContext {

        /**
         * Placeholder for the bytes we're dealing with for our based logic. Bitwise operations store and extract the
         * encoding or decoding from this variable.
         */
        int bitWorkArea;

        /**
         * Placeholder for the bytes we're dealing with for our based logic. Bitwise operations store and extract the
         * encoding or decoding from this variable.
         */
        long longWorkArea;

        /**
         * Buffer for streaming.
         */
        byte[] buffer;

        /**
         * Position where next character should be written in the buffer.
         */
        int pos;

        /**
         * Position where next character should be read from the buffer.
         */
        int readPos;

        /**
         * Boolean flag to indicate the EOF has been reached.
         */
        boolean eof;

        /**
         * Variable tracks how many characters have been written to the current line. Only used when encoding. We use it to make sure
         * each encoded line never goes beyond lineLength (if lineLength &gt; 0).
         */
        int currentLinePos;

        /**
         * Each {@code 3} input bytes encoded as {@code 4} characters.
         */
        int modulus;

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // The buffer is printed in full, so the output can be thousands of entries long.
            return String.format(
                    "%s[buffer=%s, currentLinePos=%s, eof=%s, ibitWorkArea=%s, lbitWorkArea=%s, modulus=%s, pos=%s, readPos=%s]",
                    this.getClass().getSimpleName(), Arrays.toString(buffer), currentLinePos, eof, bitWorkArea, longWorkArea,
                    modulus, pos, readPos);
        }
    }
}
