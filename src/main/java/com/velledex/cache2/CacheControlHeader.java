/*
 * Parses the Cache-Control directives of an HTTP response into flags and raw string values, and
 * also reads a custom max-age header as is. The constructor first splits the first Cache-Control
 * value on commas to set max-age, s-maxage, no-cache and must-revalidate. It then scans every
 * Cache-Control value for a quoted no-cache field list. Values stay strings, and no number parsing
 * happens here.
 */
package com.velledex.cache2;

import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpResponse;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CacheControlHeader {
    /**
     * With find, the greedy leading .* picks the last quoted no-cache list on a line, and group 1
     * captures the text between the quotes. Example: private, no-cache="Set-Cookie,X-A" gives
     * Set-Cookie,X-A.
     */
    private static final Pattern noCachePattern = Pattern.compile("(?i).*no-cache=\"([^\"]+)\"");
    boolean noCache = false;
    private boolean mustRevalidate = false;
    private String maxAge = null;
    private String sMaxAge = null;
    private String moboMaxAge = null;
    /**
     * Stays null, not empty, when no quoted list is found, so readers must check for null.
     */
    List<String> noCacheFields = null;

    public CacheControlHeader(HttpResponse hdrs) {
        moboMaxAge = hdrs.getHeaders().getFirst(HttpHeaders.HeaderName.MOBO_MAXAGE);
        String cacheValues = hdrs.getHeaders().getFirst(HttpHeaders.HeaderName.CACHE_CONTROL);

        if (cacheValues != null) {
            for (String v : cacheValues.split(",")) {
                v = v.trim();
                // Example: "max-age=300" stores "300", while a bare "max-age" with no '=' is
                // ignored. The text after '=' is kept untrimmed. A repeated directive overwrites
                // the earlier one, so the last occurrence wins.
                if (v.matches("(?i)max-age.*") && v.indexOf('=') != -1) {
                    maxAge = v.substring(v.indexOf('=') + 1);
                } else if (v.matches("(?i)no-cache")) {
                    noCache = true;
                } else if (v.matches("(?i)must-revalidate")) {
                    mustRevalidate = true;
                } else if (v.matches("(?i)s-maxage.*") && v.indexOf('=') != -1) {
                    sMaxAge = v.substring(v.indexOf('=') + 1);
                }
            }
        }

        parseNoCacheFields(hdrs);
    }

    private void parseNoCacheFields(HttpResponse hdrs) {
        HttpHeaders headers = hdrs.getHeaders();
        if (headers != null) {
            // Each Cache-Control header line is searched for the quoted list, which may be
            // followed by other directives.
            List<String> headerValues = headers.getValues(HttpHeaders.HeaderName.CACHE_CONTROL);
            if (headerValues != null) {
                for (String hdr : headerValues) {
                    // parse the HdrName="some,strings"
                    Matcher m = noCachePattern.matcher(hdr);
                    if (m.find()) {
                        // The pattern has one group, so this is the quoted list. Fields are split
                        // on commas and added untrimmed, so "a, b" yields "a" and " b".
                        String mstr = m.group(m.groupCount());
                        for (String field : mstr.split(",")) {
                            if (noCacheFields == null) {
                                // instance var is null until first key added
                                noCacheFields = new LinkedList<String>();
                            }
                            noCacheFields.add(field);
                        }
                    }
                }
            }
        }
    }
}
