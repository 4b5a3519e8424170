package com.velledex.common.config;

import com.velledex.net.UrlUtil;
import org.apache.commons.lang3.StringEscapeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Static helpers that apply a named string transcoding chosen in configuration.
 */
public final class StringTranscoder {

  private StringTranscoder() {
  }

  /**
   * Represents all those string transcoding implementation
   */
  interface StringTranscoderImpl {
    String transcode(String str);
  }

  /**
   * Represents all those transcoding that are available to be used in the configuration.
   * <p>
   * Each value is associated with a transcoding implementation, and a name that identifies the transcoding in the configuration file.
   */
  public enum Transcoding {
    URI_ARG_TO_ESCAPED_XML("uriArgToEscapedXml", new UriArgToEscapedXml()),
    PERCENT_ENCODING("percentEncoding", new PercentEncoder()),
    FORM_URL_ENCODING("formUrlEncoding", new FormUrlEncoder()),
    URL_DECODING("urlDecoding", new UrlDecoder()),
    VERMEER_ENCODING("vermeerEncoding", new VermeerEncoder());

    /**
     * The name of the transcoding
     */
    private final String name;

    /**
     * The implementation where the transcoding is done
     */
    private final StringTranscoderImpl impl;

    Transcoding(String name, StringTranscoderImpl impl) {
      this.name = name;
      this.impl = impl;
    }

    public final String getName() {
      return name;
    }

    /**
     * Execute the string transcoding.
     *
     * @param msg The input string
     * @return The transcoded string.
     */
    public final String transcode(String msg) {
      return impl.transcode(msg);
    }
  }

  /**
   * Transcode a messge based on the specified transcoding.
   *
   * @param msg          The input string to be transcoded
   * @param transcoding The name of the transcoding.
   * @return The transcoded string.
   * @throws IllegalArgumentException If unable to resolve the transcoding name
   */
  public static String transcode(String msg, String transcoding) throws IllegalArgumentException {
    // NOTE: by convention, other string transcoding must be added as enum value in the form of uppercase words with each word separated by an underscore.
    Transcoding t = Transcoding.valueOf(toJavaConstantIdentifier(transcoding));
    return t.transcode(msg);
  }

  /**
   * Turns camelCase into an enum constant name. For example, "formUrlEncoding" becomes
   * "FORM_URL_ENCODING". A leading capital would produce a leading '_', and a null id throws
   * NullPointerException.
   */
  public static String toJavaConstantIdentifier(String id) {
    StringBuilder result = new StringBuilder();
    for (char c : id.toCharArray()) {
      if (java.lang.Character.isUpperCase(c)) {
        result.append('_');
        result.append(c);
      } else {
        result.append(java.lang.Character.toUpperCase(c));
      }
    }
    return result.toString();
  }

  /**
   * URI argument escaping to escaped XML.
   */
  static class UriArgToEscapedXml implements StringTranscoderImpl {

    private UriArgToEscapedXml() {
    }

    @Override
    public String transcode(String msg) {
      // Decodes first and then escapes, so "%3Ca%3E" becomes the XML-escaped form of "<a>".
      return StringEscapeUtils.escapeXml10(safeUrlDecode(msg));
    }
  }

  /**
   * URL Encoding with spaces as "%20".
   */
  static class PercentEncoder implements StringTranscoderImpl {
    private PercentEncoder() {
    }

    @Override
    public String transcode(String msg) {
      // URLEncoder turns spaces into '+', so "a b" becomes "a+b". The replace below makes it
      // "a%20b". A literal '+' in the input was already encoded as "%2B", so it is unaffected.
      String t = safeUrlEncode(msg);
      try {
        t = t.replaceAll(Pattern.quote("+"), "%20");
      } catch (PatternSyntaxException e) {
        //continue with partially encoded string if pattern match fails.
      }

      return t;
    }
  }

  /**
   * URL Encoding -- same as HTML form encoding.
   */
  static class FormUrlEncoder implements StringTranscoderImpl {
    private FormUrlEncoder() {
    }

    @Override
    public String transcode(String msg) {
      return safeUrlEncode(msg);
    }
  }

  /**
   * URL Decoding.
   */
  static class UrlDecoder implements StringTranscoderImpl {
    private UrlDecoder() {
    }

    @Override
    public String transcode(String msg) {
      return safeUrlDecode(msg);
    }
  }

  /**
   * Percent-encodes a string, using "+" for spaces; returns the input unchanged if encoding fails.
   */
  static class VermeerEncoder implements StringTranscoderImpl {
    private VermeerEncoder() {
    }

    @Override
    public String transcode(String msg) {
      try {
        // The result is the reverse of PercentEncoder. For example, "a b" becomes "a+b", assuming
        // percentEncode emits "%20" for a space.
        return UrlUtil.percentEncode(msg).replaceAll("%20", "+");
      } catch (UnsupportedEncodingException e) {
        return msg;
      }
    }
  }
  /**
   * This method returns URL decoded value of a string using UTF-8.
   *
   * @param value
   * @return the decoded string
   * @throws RuntimeException if UTF-8 encoding is not available
   */
  private static String safeUrlDecode(String value) {
    try {
      return URLDecoder.decode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("Unable to find UTF-8 encoding");
    }
  }

  /**
   * URL encodes a string using UTF-8.
   *
   * @param value
   * @return the encoded string
   * @throws RuntimeException if UTF-8 encoding is not available
   */
  private static String safeUrlEncode(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("Unable to find UTF-8 encoding");
    }
  }
}
