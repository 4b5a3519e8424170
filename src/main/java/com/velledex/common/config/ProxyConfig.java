package com.velledex.common.config;

import com.velledex.core.TextUtils2;

/**
 * Class for configuring the proxy server.
 *
 */
public class ProxyConfig implements MoboConfigBase {
    /**
     * Content-length 2 matches the two bytes of FALLBACK_BODY; change both together.
     */
    private static final String FALLBACK_HEADERS = "Content-length: 2\r\n\r\n";
    private static final String FALLBACK_BODY = "OK";

    /**
     * The fallback adds a body and a length header that the default lacks.
     */
    private static final String DEFAULT_HEADERS = "\r\n\r\n";
    private static final String REASON_STRING = "Connection established";

    /**
     * Serial version unique identifier.
     */
    private static final long serialVersionUID = 217363675794782546L;

    /**
     * Default response to send to a client from the mini proxy in response to a CONNECT message prior to hand-shaking.
     */
    private CacheResponseConfig defaultConnectResponse;

    /**
     * Response to send to a client from the mini proxy in response to a CONNECT message prior to hand-shaking,
     * if the default response could not be found.
     */
    private CacheResponseConfig fallbackConnectResponse;

    /**
     * Whether the client device should use the fallbackConnectResponse if the default response could not be read.
     */
    private boolean allowFallbackConnectResponse = true;

    /**
     * Whether to force the HTTP connection to close.
     */
    private boolean forceHttpConnectionClose = false;

    @Override
    public void validate() throws IllegalArgumentException {
        // Default response
        if (this.defaultConnectResponse == null) {
            // validate() fills in missing responses, so the getters can return null until
            // validate() has run.
            this.defaultConnectResponse = new CacheResponseConfig();

            this.defaultConnectResponse.setStatus(200);
            this.defaultConnectResponse.setReason(ProxyConfig.REASON_STRING);
            this.defaultConnectResponse.setHeaders(ProxyConfig.DEFAULT_HEADERS);
        }
        // Responses supplied by the caller are validated but never replaced.
        this.defaultConnectResponse.validate();

        // Fallback response
        if (this.fallbackConnectResponse == null) {
            this.fallbackConnectResponse = new CacheResponseConfig();

            this.fallbackConnectResponse.setStatus(200);
            this.fallbackConnectResponse.setReason(ProxyConfig.REASON_STRING);
            this.fallbackConnectResponse.setHeaders(ProxyConfig.FALLBACK_HEADERS);
            this.fallbackConnectResponse.setBody(ProxyConfig.FALLBACK_BODY);
        }
        this.fallbackConnectResponse.validate();
    }

    public CacheResponseConfig getDefaultConnectResponse() {
        return this.defaultConnectResponse;
    }

    public void setDefaultConnectResponse(CacheResponseConfig defaultConnectResponse) {
        this.defaultConnectResponse = defaultConnectResponse;
    }

    public CacheResponseConfig getFallbackConnectResponse() {
        return this.fallbackConnectResponse;
    }

    public void setFallbackConnectResponse(CacheResponseConfig fallbackConnectResponse) {
        this.fallbackConnectResponse = fallbackConnectResponse;
    }


    /**
     * @return whether the client device should use the fallbackConnectResponse if the
     * default response could not be read.
     */
    public boolean isAllowFallbackConnectResponse() {
        return this.allowFallbackConnectResponse;
    }

    public void setAllowFallbackConnectResponse(boolean allowFallbackConnectResponse) {
        this.allowFallbackConnectResponse = allowFallbackConnectResponse;
    }

    /**
     * Converts {@link #defaultConnectResponse} into a byte array.
     *
     * @return {@link #defaultConnectResponse} as a byte array.
     */
    public byte[] getDefaultConnectResponseBytes() {
        // Uses the platform default charset. A null body becomes an empty string, so the result is
        // the head alone.
        if (defaultConnectResponse != null) {
            return (defaultConnectResponse.getResponse().getHead() + TextUtils2
                    .nullToEmpty(defaultConnectResponse.getResponse().getBodyAsString())).getBytes();
        } else {
            return null;
        }
    }

    /**
     * Converts {@link #fallbackConnectResponse} into a byte array.
     *
     * @return {@link #fallbackConnectResponse} as a byte array.
     */
    public byte[] getFallbackConnectResponseBytes() {
        // Same encoding as the default response. Null is returned only if validate() has not
        // filled this response in.
        if (fallbackConnectResponse != null) {
            return (fallbackConnectResponse.getResponse().getHead() + TextUtils2
                    .nullToEmpty(fallbackConnectResponse.getResponse().getBodyAsString())).getBytes();
        } else {
            return null;
        }
    }

    /**
     * @return true if we must force a setting of HTTP connection CLOSE.
     */
    public boolean isForceHttpConnectionClose() {
        return this.forceHttpConnectionClose;
    }

    /**
     * Will set the forceHttpConnectionClose flag.
     *
     * @param forceHttpConnectionClose  Will force HTTP connection close if TRUE.
     */
    public void setForceHttpConnectionClose(final boolean forceHttpConnectionClose) {
        this.forceHttpConnectionClose = forceHttpConnectionClose;
    }

}
