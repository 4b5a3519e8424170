package com.velledex.core;

/**
 * Stand-in for the codec that XorCipher reads hidden configuration values through. It decodes
 * nothing: the values stay hidden, and every call throws.
 */
public final class ByteCodec {

    private ByteCodec() {
    }

    public static byte[] decode(String encoded) {
        throw new UnsupportedOperationException("Hidden values are not decoded");
    }
}
