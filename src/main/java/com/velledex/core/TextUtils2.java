package com.velledex.core;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class TextUtils2 {

    /**
     * Never returns null. A null input becomes "".
     */
    public static String nullToEmpty(final String content) {
        String safe_content = "";
        if (content != null) {
            safe_content = content;
        }
        return safe_content;
    }

    /**
     * Truncates the input string at the given length.
     *
     * @param content The string to truncate. Must be non-null.
     * @param maxLength The length of the truncated string. Inclusive of the
     * ellipsis.
     * @return The truncated string.
     */
    public static String truncateEnd(String content, final int maxLength) {
        // maxLength must be at least 1 when truncating, because substring(0, maxLength - 1) throws
        // on a negative end index. For example, "abcdef" with maxLength 4 gives "abc…".
        final StringBuilder sb = new StringBuilder(java.lang.Math.min(
                content.length(),
                maxLength));

        if (content.length() > maxLength) {
            sb.append(content.substring(0, maxLength - 1));
            sb.append("\u2026");
        } else {
            sb.append(content);
        }
        return sb.toString();
    }

    /**
     * Truncates the input string at the given length. Ellipsis will be inserted
     * to indicate omitted characters.
     *
     * @param content The string to truncate. Must be non-null.
     * @param maxLength The length of the truncated string. Inclusive of the
     * ellipsis.
     * @return The truncated string.
     */
    public static String truncateMiddle(String content, final int maxLength) {
        final StringBuilder sb = new StringBuilder(java.lang.Math.min(
                content.length(),
                maxLength));

        if (content.length() > maxLength) {
            // Keeps the last 3 characters. For example, "abcdefghij" with maxLength 8 gives
            // "abcd…hij", which is 8 characters.
            final int endLength = 3;
            final int endStart = content.length() - endLength;
            final int beginLength = maxLength - endLength - 1;

            // When maxLength is 4 or less, there is no room for the head, the ellipsis and the
            // tail, so it falls back to truncating the end.
            if (maxLength - 1 > endLength) {
                sb.append(content.substring(0, beginLength));
                sb.append("\u2026");
                sb.append(content.substring(endStart));
            } else {
                sb.append(content.substring(0, maxLength - 1));
                sb.append("\u2026");
            }
        } else {
            sb.append(content);
        }
        return sb.toString();
    }

    public static boolean isNotEmpty(String text)
    {
        return ! nullToEmpty(text).isEmpty();
    }

    /* Format time to 2 decimal places and append units */
    public static String formatDuration(long duration) {
        String formattedDuration;
        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        // The thresholds are strict. Exactly one hour prints "60.00 Minutes", and 90000 ms prints
        // "1.50 Minutes".
        if (duration > TimeUnit.HOURS.toMillis(1)) {
            formattedDuration = decimalFormat.format((double) duration / (1000 * 60 * 60))
                    + " Hours";
        }
        else if (duration > TimeUnit.MINUTES.toMillis(1)) {
            formattedDuration = decimalFormat.format((double) duration / (1000 * 60))
                    + " Minutes";
        }
        else {
            formattedDuration = decimalFormat.format((double) duration / 1000)
                    + " Seconds";
        }

        return formattedDuration;
    }

    /**
     * Split string using given separator.
     *
     * @param s String to split
     * @param sep Separator string
     *
     * @return String array of split strings
     *
     * @throws IllegalStateException if input string does not contain separator or has only one token
     */
    public static String[] splitOn(final String s, final String sep) throws IllegalStateException {
        // This check uses the literal text, and split quotes sep, so both calls treat the
        // separator literally.
        if (!s.contains(sep)) {
            throw new IllegalStateException("Separator not in string");
        }
        try {
            // split drops trailing empty strings, so "a," split on "," gives one member and
            // throws.
            if (s.split(Pattern.quote(sep)).length <= 1) {
                throw new IllegalStateException("Split returns 1 or 0 members");
            }
            return s.split(Pattern.quote(sep));
        } catch (PatternSyntaxException e) {
            throw new IllegalStateException("PatternSyntaxException");
        }
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Reads from the backing array, so the buffer must be array-backed. Position and limit are
     * taken as array indices, so a buffer with a nonzero arrayOffset reads the wrong bytes. The
     * buffer's position is not changed.
     */
    public static String toHex(ByteBuffer byteBuffer) {
        byte[] data = byteBuffer.array();
        final int start = byteBuffer.position();
        final int length = byteBuffer.limit() - start;
        char[] chars = new char[length * 2];
        for (int i = start, j = 0; i < start + length; i++) {
            int value = toUnsigned(data[i]);
            // The high nibble comes first. For example, 0xAB gives "AB".
            chars[j++] = HEX_DIGITS[value >>> 4];
            chars[j++] = HEX_DIGITS[value & 0x0F];
        }

        return new String(chars);
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

}
