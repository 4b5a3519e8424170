/*
 * Encodes a string with a named charset and copies the bytes into a caller-supplied ByteBuffer,
 * recording how many bytes the encoding produced. The caller owns the buffer and reads byteCount
 * after each call.
 */
package com.velledex.cache2;

import com.velledex.core.logging.LoggerFactory2;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;

public class ByteBufferStringWriter {

    public final static Logger logger = LoggerFactory2.INSTANCE
            .getLogger(ByteBufferStringWriter.class.getName());

    public final ByteBuffer buffer;
    public int byteCount = 0;

    public ByteBufferStringWriter(final ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * The value is written only if it fits the buffer's remaining space.
     */
    public final void putEncodedValue(final String value, final String encoding)
            throws UnsupportedEncodingException {
        if (logger.isDebugEnabled()) {
            logger.debug("putValue(value = " + value + ", encoding = "
                    + encoding + ")");
        }

        final byte[] byteArray = value.getBytes(encoding);
        // Set before the space check, so after a call it holds the encoded length whether or not
        // the bytes were written. For example, 12 bytes with 8 remaining gives byteCount 12 and
        // leaves the buffer position unchanged.
        byteCount = byteArray.length;
        // When the bytes do not fit, nothing is written and no exception is raised, so callers
        // must compare byteCount with what they expected to detect the skip.
        if (buffer.remaining() >= byteCount) {
            if (logger.isDebugEnabled())
                logger.debug("putting " + byteCount + " bytes into _buffer");
            buffer.put(byteArray);
        }
    }
}
