package com.velledex.common.cache2;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CacheLookupConfig;
import com.velledex.common.config.CachedRequestFilterAPI;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.account.Account2;
import com.velledex.core.Diagnostics;
import com.velledex.core.ResourceNames;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;
import com.velledex.net.UrlUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

import org.slf4j.Logger;

/**
 * md5 based cache key of a request
 */
public class CacheKey {

    private static final Logger log = LoggerFactory2.INSTANCE.getLogger(CacheKey.class.getName());
    private static boolean hexDebug = false;
    private String url, formBody, requestHeaders;
    private final MessageDigest digest;
    private String cacheKey;


    public CacheKey(Account2 account, String encodedLookupUrl, HttpRequest request, String applyTheme, AppConfig db ) {

        try {
            // The digest is stateful and built up by buildCacheKey, so each CacheKey needs its own
            // instance.
            this.digest = MessageDigest.getInstance("md5");
        } catch (NoSuchAlgorithmException ex) {
            // shouldn't happen
            throw new IllegalStateException("Error getting MD5 digest.", ex);
        }
        this.cacheKey = buildCacheKey(account, encodedLookupUrl, request, applyTheme, db);
    } // constructor


    /**
     * @return cache path string form
     */
    @Override
    public String toString() {
        return cacheKey;
    } // toString


    /**
     * convert the md5 hash to a string
     * @param digestBytes byte buffer
     * @return string form
     */
    private static String digestToString(byte[] digestBytes) {
        String hashString;
        if (hexDebug) {
            StringBuilder builder = new StringBuilder();
            for ( byte b  : digestBytes) {
                // Debug form: two lowercase hex digits per byte, so a 16-byte MD5 becomes 32
                // characters.
                builder.append(String.format("%02x", b));
            }
            hashString = builder.toString();
        } else {
            hashString = ResourceNames.encode(digestBytes);
        }
        return hashString;
    } // digestToString


    /**
     * Convenience method to update the supplied message digest with a string
     * value being first converted in an all CAP string
     * @param value string value to update digest with.
     */
    private void updateDigest(String value) {
        // Upper-casing makes the key case-insensitive, so "get /A" and "GET /a" hash to the same
        // value. The bytes use the platform default charset.
        digest.update( value.toUpperCase().getBytes() );
    } // updateDigest


    /**
     * building the cache key contains all details relating to the request
     * and can reflect the content of any post requests when calculating the
     * unique cache key for the particular request
     * @param account the account for this cache
     * @param encodedLookupUrl http url encoded
     * @param requestOrg the base line request in org form
     * @param applyTheme value added to the key when the account asks for it
     * @param db the associated config
     * @return the string form for the cache key
     */
    private String buildCacheKey( Account2 account, String encodedLookupUrl, HttpRequest requestOrg, String applyTheme, AppConfig db) {

        HttpRequest request;
        //copy before modify
        try {
            // The filters below change the request, so they work on a copy and the caller's
            // request stays untouched.
            request = new HttpRequest(requestOrg.getHead(false), (byte) 0);
            //keep body
            request.setBody(requestOrg.getBody());
        } catch (ParseException pe) {
            //never happen
            assert false;
            //continue with the original request
            request = requestOrg;
        }

        final GlobalConfig cc = MoboConfigInstance.get().getGlobal();

        HttpHeaders headers = null;
        try {
            final CachedRequestFilterAPI crfc;
            try {
                // A GET is matched by URI and head only; any other method also passes its body to
                // choose the filter.
                if ( request.requestLine.method.equalsIgnoreCase( "GET" ) ) {

                    crfc = db.getCache().getGetConfig( db.isUrlIgnoreCase(), request.requestLine.url, request.getHead(false) );
                } else {
                    assert request.getBody() != null;
                    crfc = db.getCache().getPostConfig( db.isUrlIgnoreCase(), request.requestLine.url, request.getHead(false), request.getBodyAsString() );
                }
                request = crfc.apply( request );
                // Filtered headers are taken here; if filtering fails, headers stays null and the
                // request's headers are copied further down.
                headers = request.getHeaders(); //grab these now before any more modifications

            } catch (WrappedException x1) {
                // no filter applied, the headers are copied below
            }
        } catch (ParseException x) {
            log.error("Unable to apply request filter: " + request.requestLine, x);
        }

        // Host and port go into the key only when the URL's host is not the account's own host or
        // one of its aliases. The site-root option limits this to the "/" path.
        if (db.isAllowHostPortInLookupKey()) {
            if (!UrlUtil.hostMatchesUrl(account.url, account.getHostAliasList(), encodedLookupUrl)) {
                addHostPort(encodedLookupUrl);
            }
        } else if (db.isAllowHostPortInLookupKeySiteRoot() && UrlUtil.getFile2(encodedLookupUrl).equals("/")) {
            if (!UrlUtil.hostMatchesUrl(account.url, account.getHostAliasList(), encodedLookupUrl)) {
                // add in the host/port from the encoded lookup url
                addHostPort(encodedLookupUrl);
            }
        }

        // Order of digest input: URI, optional theme, method, body, then the stripped headers.
        // Changing it changes every key and makes existing cache entries unreachable.
        updateDigest( request.requestLine.url );
        if (account.usernameInKey) {
            // The theme is hashed only when the account sets usernameInKey.
            updateDigest(applyTheme);
        }
        updateDigest( request.requestLine.method );


        // this will need to be uppercase as well.
        if (headers == null) {
            // A copy, so that removing headers below does not change the request.
            headers = request.getHeaders().copy();
        }

        CacheLookupConfig ckc = null;
        try {
            ckc = db.getCache().getCacheLookup();
        } catch (WrappedException x1) {
            //continue with defaults
        }

        // An account-level lookup config takes precedence; the global one is used only when none
        // is found.
        if (ckc == null) {
            ckc = cc.getCacheLookup();
        }

        if (ckc != null) {
            String[] cacheLookupHeaders = ckc.getFilteredHeaders();
            for (String header : cacheLookupHeaders) {

                headers.removeHeader(header, false);
            }
        }

        // With a multi-language cache only these four accept headers are dropped, so headers such
        // as Accept-Language stay in the key; otherwise every header beginning with "accept" is
        // removed.
        if (cc.getMultiLanguageCache()) {
            headers.remove(HttpHeaders.HeaderName.ACCEPT);
            headers.remove(HttpHeaders.HeaderName.ACCEPT_CHARSET);
            headers.remove(HttpHeaders.HeaderName.ACCEPT_ENCODING);
            headers.remove(HttpHeaders.HeaderName.ACCEPT_RANGES);
        } else {
            // Take out all accept headers
            headers.removeByPrefix("accept");
        }

        // Take out any UA headers
        headers.removeByPrefix("ua-");

        headers.removeByPrefix("x-android-");

        // The raw body bytes are hashed without upper-casing, unlike the string parts.
        if ( request.getBody() != null && request.getBody().length > 0 ) {
            digest.update( request.getBody() );
        }

        updateDigest( headers.toString() );

        final String key = digestToString( digest.digest() );

        //save
        this.url = request.requestLine.url;
        final byte[] postData = request.getBody();

        // The readable headers and form body are kept only for debugging, so both getters return
        // "" when debug is off.
        if (Diagnostics.isDebugEnabled() || log.isDebugEnabled()) {

            // Line breaks are escaped so that the text fits on one log line.
            requestHeaders = headers.toString().replaceAll("\r\n", "\\\\r\\\\n");

            if (postData != null) {
                String contentType = headers.getFirst(HttpHeaders.HeaderName.CONTENT_TYPE);
                if ((contentType != null)
                        && contentType.matches("(?i).*application/x-www-form-urlencoded.*")) {
                    formBody = new String(postData).replaceAll("\r\n", "\\\\r\\\\n");
                }
            }
        }

        return key;
    } // buildCacheKey

    private void addHostPort(String url) {
        try {
            URL encLookupUrl = new URL(url);
            // getPort is -1 when the URL has no explicit port, so "host:-1" and "host:80" give
            // different keys.
            updateDigest( encLookupUrl.getHost() + ":" + encLookupUrl.getPort() );
        } catch (MalformedURLException x) {
            log.error("Bad URL given: " + url, x);
        }
    }


    public final String getCacheKey() {
        assert url != null;
        return this.url;
    }

    public final String getRequestHeaders() {
        if (requestHeaders == null) {
            return "";
        }
        return requestHeaders;
    }

    public final String getFormBody() {
        if (formBody == null) {
            return "";
        }
        return formBody;
    }

}
