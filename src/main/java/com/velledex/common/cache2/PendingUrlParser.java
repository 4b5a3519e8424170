package com.velledex.common.cache2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for pending URLs
 */
public final class PendingUrlParser {
    /**
     * The group captures an optionally negative decimal number between "MoboPendingUrl/" and the
     * next slash.
     */
    private final static Pattern PATTERN = Pattern
            .compile(".*MoboPendingUrl/(-?\\d+)/.*");

    /**
     * Extracts the pending ID from a pending URL
     *
     * @param url The pending URL
     * @return The pendingID or null if url is not valid
     */
    public static Integer parsePendingId(String url) {
        Matcher m = PATTERN.matcher(url);
        if (m.matches()) {
            // Throws NumberFormatException when the digits don't fit an int.
            return Integer.valueOf(m.group(m.groupCount()));
        } else {
            return null;
        }
    }
}
