/*
 * Extracts the attachment file name from a response's Content-Disposition header. With includeArgs
 * true, parseFileName renders the header as a line, matches it against an attachment filename
 * pattern and returns the captured name. Any other outcome ends in a WrappedException.
 */
package com.velledex.cache2;

import com.velledex.q.error.WrappedException;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpResponse;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ContentDispositionParser {

    private final String headerValue;
    private final HttpResponse headers;

    public ContentDispositionParser(final String headerValue, final HttpResponse headers) throws ParseException {
        this.headerValue = headerValue;
        this.headers = headers;
    }

    public final String parseFileName(boolean includeArgs) throws WrappedException {
        if(includeArgs) {
            try {
                if(headers == null || headers.getHeaders() == null || headers.getHeaders().getFirst(HttpHeaders.HeaderName.CONTENT_DISPOSITION) == null) {
                    throw new WrappedException("No Content-Disposition header");
                }

                // The pattern below expects this rendered line to start with the header name, a
                // colon and a space, then attachment;.
                final CacheKey header = new CacheKey(headers.getHeaders().toLine(HttpHeaders.HeaderName.CONTENT_DISPOSITION));
                if (header.key == null) {
                    throw new WrappedException("No Content-Disposition hdr present");
                }

                // Example: Content-Disposition: attachment; filename="report.pdf" yields
                // report.pdf. The quotes are optional, the name stops at a quote or carriage
                // return, and an inline disposition does not match.
                Matcher filename = Pattern.compile("(?si)Content-Disposition: attachment;\\s*filename=\"?([^\"\r]+)\"?.*").matcher(header.key);
                if (!filename.matches()) {
                    throw new WrappedException("No filename in header: " + header.key);
                }

                return filename.group(filename.groupCount());
            }catch (WrappedException e) {

            }
        }

        // Reached when includeArgs is false and after every failure above, since those exceptions
        // are caught and dropped. The caller therefore only ever sees this message.
        throw new WrappedException("No method to find filename given");
    }
}
