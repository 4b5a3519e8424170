/*
 * Describes how a proxy authenticates: provider and protocol strings, how an unauthorized response
 * is detected (header, extra header, status code) and which header and value mark an authorizing
 * request. The nested configs start with defaults, so an unconfigured instance is complete.
 */
package com.velledex.common.config;

public class AuthRequesterConfig implements MoboConfigBase {
    public enum SupportedProtocols {
        HTTPDIGEST ("httpdigest"),
        CUSTOM ("custom"),
        FIXED ("fixed");

    	private final String _name;
        SupportedProtocols(String name) { _name = name; }
        /**
         * Returns the lowercase text, which is what the protocol field stores.
         */
        @Override public final String toString() { return _name; }
    }

    public static class AuthorizingRequestConfig implements MoboConfigBase {
        private String header = "x-mobo-proxy-authorization";
        private String value = "MoboProxy YOUR_PROXY_AUTH_TOKEN";

        public String getHeader() {
            return header;
        }

        public void setHeader(String header) {
            this.header = header;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public void validate() throws IllegalArgumentException {
        }
    }

    public static class UnauthorizedDetectionConfig implements MoboConfigBase {
        /**
         * The defaults follow HTTP proxy authentication, where a 407 status comes with a
         * Proxy-Authenticate header.
         */
        private String header = "Proxy-Authenticate";
        private String extraHeader = "x-mobo-auth";
        private int statusCode = 407;

        public String getHeader() {
            return header;
        }

        public void setHeader(String header) {
            this.header = header;
        }

        public String getExtraHeader() {
            return extraHeader;
        }

        public void setExtraHeader(String extraHeader) {
            this.extraHeader = extraHeader;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        @Override
        public void validate() throws IllegalArgumentException {
        }
    }

    private String provider = "prod";
    /**
     * Stored as text, so the default is "fixed"; setProtocol accepts any string.
     */
    private String protocol = SupportedProtocols.FIXED.toString();
    private UnauthorizedDetectionConfig noauth = 
        new UnauthorizedDetectionConfig();
    private AuthorizingRequestConfig requests = 
        new AuthorizingRequestConfig();

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public UnauthorizedDetectionConfig getNoauth() {
        return noauth;
    }

    public void setNoauth(UnauthorizedDetectionConfig noauth) {
        this.noauth = noauth;
    }

    public AuthorizingRequestConfig getRequests() {
        return requests;
    }

    public void setRequests(AuthorizingRequestConfig requests) {
        this.requests = requests;
    }

    @Override
    public void validate() throws IllegalArgumentException {
    }
    
}
