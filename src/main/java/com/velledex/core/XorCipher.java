/*
 * Decodes the input with ByteCodec.decode and XORs each byte with the key's bytes, reusing the key
 * cyclically.
 */
package com.velledex.core;

public final class XorCipher {

    public static String xorString(String encrypted, String key) {
        byte[] decrypted = xorBytes(ByteCodec.decode(encrypted), key.getBytes());
        return new String(decrypted);
    }

    private static byte[] xorBytes(byte[] encrypted, byte[] key) {
        byte[] decrypted = new byte[encrypted.length];
        for (int i = 0; i < encrypted.length; ++i) {
            // With a 3-byte key, byte 3 uses key byte 0; an empty key throws ArithmeticException
            // here.
            decrypted[i] = (byte) (encrypted[i] ^ key[i % key.length]);
        }
        return decrypted;
    }
}
