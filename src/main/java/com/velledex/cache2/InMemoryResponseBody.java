/*
 * Serves a response body held in a byte array through ReadHandler, and returns the same name as
 * both name and value. A null array counts as length zero and not done, and close has nothing to
 * release.
 */
package com.velledex.cache2;

import java.nio.ByteBuffer;

public final class InMemoryResponseBody implements ReadHandler {

    private final String name;
    private final byte[] content;
    public InMemoryResponseBody(String name, byte[] content) {
        this.name = name;

        // The array is kept as given, not copied, so later changes by the caller show through.
        if(content == null) {
            this.content = null;
        } else {
            this.content = content;
        }
    }

    @Override
    public final boolean isDone() {
        // An empty array also counts as not done.
        return content != null && content.length > 0;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final long getLength() {
        if(content == null) {
            return 0L;
        }

        return content.length;
    }

    @Override
    public final String getValue() {
        return name;
    }

    @Override
    public final void write(ByteBuffer out, int offset) {
        // The copy is capped at the buffer's remaining space. An offset at or past the end
        // writes nothing.
        if(out != null && content != null && content.length > offset) {
            // Example: with 10 bytes, offset 4 and 3 bytes remaining in out, bytes 4 to 6 are
            // copied.
            out.put(content, offset, Math.min(out.remaining(), content.length - offset));
        }
    }

    @Override
    public final void close() {
    }
}
