package com.velledex.text.format;

/**
 * Formats measured values for the request history log.
 */
public final class ValueFormatter {

    private ValueFormatter() {
    }

    /** A duration in milliseconds, e.g. "250ms". */
    public static String format(long millis) {
        // No conversion or rounding: 1500 gives "1500ms", and a negative keeps its sign.
        return millis + "ms";
    }
}
