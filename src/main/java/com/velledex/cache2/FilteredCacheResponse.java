/*
 * An HTTP response parsed from stored header text and cleaned before use. It drops Set-Cookie
 * values that the account's cache config excludes. It then removes every header that the
 * response's own Cache-Control lists as no-cache fields.
 */
package com.velledex.cache2;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CacheConfig;
import com.velledex.common.account.Account2;
import com.velledex.common.account.AccountHelper;
import com.velledex.common.storage.base.StorageException;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpHeaders.HeaderName;
import com.velledex.http.HttpResponse;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

public class FilteredCacheResponse extends HttpResponse {

    private final static Logger logger = LoggerFactory2.INSTANCE
            .getLogger(FilteredCacheResponse.class.getName());

    /**
     * The account used to look up the cache config.
     */
    private final Account2 account;

    public FilteredCacheResponse(final Account2 account, String statusLine)
            throws ParseException, StorageException, WrappedException {
        // Uses the default charset defined by HttpResponse.
        this(account, statusLine, DEFAULT_CHARSET);
    }

    private FilteredCacheResponse(final Account2 account, String statusLine,
                                  Charset charset) throws ParseException,
            StorageException, WrappedException {
        // The superclass parses the status line and headers first, so getHeaders() is populated
        // before either filter runs.
        super(statusLine, charset);

        this.account = account;

        // A WrappedException while reading the config skips cookie filtering, but the no-cache
        // field removal below still runs.
        try {
            // Filter Set-Cookie headers per the configuration.
            AppConfig appConfig = AccountHelper
                    .getAppConfig(this.account);
            CacheConfig config = appConfig.getCache();
            {
                // A null exclusion setting means no cookie filtering.
                if (config.getExcludeSetCookies() != null) {
                    // apply filters in order to strip out set-cookies

                    // get headers
                    final HttpHeaders headers = getHeaders();
                    final List<String> values;
                    if (headers != null
                            && (values = headers
                            .getValues(HeaderName.SET_COOKIE)) != null) {
                        // Removal goes through the iterator, so entries are dropped while the list
                        // is walked without a ConcurrentModificationException.
                        for (Iterator<String> i = values.iterator(); i
                                .hasNext(); ) {
                            final String cookie = i.next();
                            logger.debug("Examining Set-Cookie: " + cookie);
                            if (config.isSetCookieExcluded(cookie)) {
                                logger.debug("Filtered out Set-Cookie: "
                                        + cookie);
                                i.remove();
                            }
                        }
                    }
                }
            }

        } catch (WrappedException wex) {
            // unable to read config so leave headers alone
        }

        // Built from this response after cookie filtering, so it sees the already-filtered
        // headers.
        CacheControlHeader cacheControl = new CacheControlHeader(this);

        try {
            // A null field list is turned into a WrappedException so that the catch below ends
            // processing quietly.
            if (cacheControl.noCacheFields == null) {
                throw new WrappedException("No no-cache fields set");
            }

            for (String h : cacheControl.noCacheFields) {
                getHeaders().removeHeader(h, true);
            }
        } catch (WrappedException wex) {
            // It's ok if there are no no-cache fields
        }
    }

}
