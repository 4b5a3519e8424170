/*
 * Rewrites a response into a 304 Not Modified when it has status 200, keeping its headers and
 * body. Any other status and reason phrase pass through unchanged.
 */
package com.velledex.cache2;

import com.velledex.core.logging.LoggerFactory2;
import com.velledex.http.HttpResponse;
import com.velledex.http.HttpUtils;

import java.text.ParseException;

import org.slf4j.Logger;

public class NotModifiedResponse extends HttpResponse {
    private final static Logger logger = LoggerFactory2.INSTANCE
            .getLogger(NotModifiedResponse.class.getName());

    private static final String notModifiedPhrase;

    static {
        // Computed once at class load from the 304 status code.
        notModifiedPhrase = HttpUtils.statusText(304);
    }

    public NotModifiedResponse(HttpResponse original) throws ParseException {
        // Headers are passed as their serialized text and re-parsed by the superclass. The body is
        // passed as it is.
        super(statusCodeFor(original), reasonPhraseFor(original), original
                .getHeaders().toString(), original.getBody());
    }

    private static int statusCodeFor(HttpResponse response) {
        boolean ischanged = isStatusOk(response);

        if (ischanged)
            logger.debug("Updating status code from=" + response.statusLine.statusCode
                    + " to=" + 304);

        // For example, 200 becomes 304, while 404 stays 404.
        return ischanged ? 304 : response.statusLine.statusCode;
    }

    private static String reasonPhraseFor(HttpResponse response) {
        boolean ischanged = isStatusOk(response);

        if (ischanged)
            logger.debug("Updating reason phrase from=" + response.statusLine.reasonPhrase
                    + " to=" + notModifiedPhrase);

        return ischanged ? notModifiedPhrase : response.statusLine.reasonPhrase;
    }

    /**
     * Only exactly 200 triggers the rewrite. Other 2xx codes are kept.
     */
    private static boolean isStatusOk(HttpResponse response) {
        return response.statusLine.statusCode == 200;
    }
}
