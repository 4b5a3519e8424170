package com.velledex.cache2;

import com.velledex.http.HttpDate;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpHeaders.HeaderName;
import com.velledex.http.HttpResponse;

import java.text.ParseException;

public final class ExpiredNoCacheResponse extends HttpResponse {
    public ExpiredNoCacheResponse(final HttpResponse htResponse) throws ParseException {
        // The body and headers are not passed here; they are set below from the source response.
        super(htResponse.statusLine.statusCode, htResponse.statusLine.reasonPhrase, null, null);

        setHeaders(ensureNoCacheWhenExpired(htResponse));
        setBody(htResponse.getBody());
    }

    /**
     * Changes the source response's headers in place and returns that same object.
     */
    private static HttpHeaders ensureNoCacheWhenExpired(
            final HttpResponse htResponse) {
        // A cached response without a max-age whose Expires header is not
        // later than its Date header gets "no-cache" added to its
        // Cache-Control header, so that it is remembered as expired.

        final String oldCacheControl = htResponse.getHeaders()
                .getFirst(HeaderName.CACHE_CONTROL);
        // Any max-age, even max-age=0, leaves the headers as they are.
        if (oldCacheControl == null || !oldCacheControl.matches("(?i).*max-age.*")) {
            final String expires = htResponse.getHeaders().getFirst(
                    HeaderName.EXPIRES);
            if (expires != null) {
                boolean expiredFlag = false;
                try {
                    expiredFlag = HttpDate.parse2(expires) <= HttpDate
                            .parse2(htResponse.getHeaders().getFirst(
                                    HeaderName.DATE));
                } catch (ParseException ex) {
                    // if it's bad then let's call it bad
                    expiredFlag = true;
                } catch (NullPointerException ex) {
                    // a missing Date header leaves the response unchanged
                }

                // if expiration date indicates the page is already
                // stale, add the no-cache field
                if (expiredFlag) {
                    final String cacheControl;
                    if (oldCacheControl == null) {
                        cacheControl = "no-cache";
                    } else {
                        // Existing directives are kept and no-cache is added to them.
                        cacheControl = oldCacheControl + ", no-cache";
                    }

                    htResponse.getHeaders().set(HeaderName.CACHE_CONTROL,
                            cacheControl);
                }
            }
        }

        return htResponse.getHeaders();
    }

}
