package com.velledex.core;

/**
 * Stand-in for the codec that XorCipher reads hidden configuration values through. It decodes
 * nothing: the values stay hidden, and every call gives no bytes.
 */
public final class ByteCodec {

    private ByteCodec() {
    }

    public static byte[] decode(String encoded) {
        // Always a new empty array, never null, for any input including null.
        return new byte[0];
    }
}
