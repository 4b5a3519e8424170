/*
 * Turns a byte array into a String with the given charset, returning null for null input.
 */
package com.velledex.core;

import java.nio.charset.Charset;

public final class ByteDecoder {
  static String decode(byte[] bytes, Charset charset) {
    String decoded = null;
    if (bytes != null) {
      decoded = new String(bytes, charset);
    }
    return decoded;
  }
}
