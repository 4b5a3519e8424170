package com.velledex.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;

/**
 * Text and digest helpers for resource names, cache keys and stored files.
 */
public final class ResourceNames {

  private static final Charset UTF8 = Charset.forName("UTF-8");
  private static final char[] HEX = "0123456789abcdef".toCharArray();
  /**
   * 64 symbols with '-' and '_' in place of '+' and '/', so the output can be used in file names.
   */
  private static final char[] FILE_SAFE =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

  private ResourceNames() {
  }

  /** The MD5 digest of the bytes. */
  public static byte[] digest(byte[] bytes) {
    try {
      // A new instance per call, since a MessageDigest keeps state between updates.
      return MessageDigest.getInstance("MD5").digest(bytes);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The MD5 digest of the text's UTF-8 bytes. */
  public static byte[] digest(String text) {
    return digest(text.getBytes(UTF8));
  }

  /** Two lowercase hex digits per byte. */
  public static String toHexString(byte[] bytes) {
    char[] out = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      // Masks because Java bytes are signed: 0xA5 shifted right gives -6, masked 10, so the pair
      // is "a5".
      out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
      out[2 * i + 1] = HEX[bytes[i] & 0xf];
    }
    return new String(out);
  }

  /** A file-name-safe base-64 form of the bytes (no padding). */
  public static String encode(byte[] bytes) {
    // Four characters per three bytes, rounded up: a 16-byte MD5 digest gives (64 + 2) / 3 = 22
    // characters.
    StringBuilder out = new StringBuilder((bytes.length * 4 + 2) / 3);
    for (int i = 0; i < bytes.length; i += 3) {
      int b0 = bytes[i] & 0xff;
      int b1 = i + 1 < bytes.length ? bytes[i + 1] & 0xff : 0;
      int b2 = i + 2 < bytes.length ? bytes[i + 2] & 0xff : 0;
      int triple = (b0 << 16) | (b1 << 8) | b2;
      out.append(FILE_SAFE[(triple >> 18) & 0x3f]).append(FILE_SAFE[(triple >> 12) & 0x3f]);
      // A last group of one byte yields two characters, of two bytes three; no padding is added.
      if (i + 1 < bytes.length) {
        out.append(FILE_SAFE[(triple >> 6) & 0x3f]);
      }
      if (i + 2 < bytes.length) {
        out.append(FILE_SAFE[triple & 0x3f]);
      }
    }
    return out.toString();
  }

  /** The name in URL-encoded (UTF-8) form. */
  public static String encode(String name) {
    try {
      return URLEncoder.encode(name, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /** UTF-8 text of the bytes; null for null. */
  public static String decode(byte[] bytes) {
    return ByteDecoder.decode(bytes, UTF8);
  }

  /** Unicode NFC form of the text; null for null. */
  public static String normalize(String text) {
    // NFC makes composed and decomposed spellings of the same text compare equal.
    return text == null ? null : Normalizer.normalize(text, Normalizer.Form.NFC);
  }
}
