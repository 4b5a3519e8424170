package com.velledex.common.config;

/**
 * Groups the request configs for the web API calls and the external IP probes.
 */
public class AkamaiWebApiConfig implements MoboConfigBase {

    private WebApiRequestConfig contentBlockedCount = new WebApiRequestConfig();
    private WebApiRequestConfig threatBlockedCount = new WebApiRequestConfig();
    private WebApiRequestConfig protectionLevel = new WebApiRequestConfig();
    private WebApiRequestConfig blockedCategories = new WebApiRequestConfig();
    private WebApiRequestConfig ipTracker = new WebApiRequestConfig();
    private ProbeUrlRequestConfig externalIpAddress = new ProbeUrlRequestConfig();
    private ProbeUrlRequestConfig externalIpv6Address = new ProbeUrlRequestConfig();
    private WebApiRequestConfig translationsFile = new WebApiRequestConfig();
    private WebApiRequestConfig subscriberSafety = new WebApiRequestConfig();
    /**
     * Defaults to 5000 ms, which is 5 seconds.
     */
    private long dnsLookupTimeoutMS = 5000;
    
    /**
     * Fills each request with a default verb, url and headers. Setters can replace any of them
     * later.
     */
    public AkamaiWebApiConfig () {
        
        // All configs that call setHeaders share this one array instance, so changing an element
        // through any getter changes every one of them.
        String[] defaultHeaders = new String[] {
            "Content-Type: application/json",
            "Accept: application/json"
        }; 
        
        contentBlockedCount.setVerb("GET");
        contentBlockedCount.setHeaders(defaultHeaders);
        contentBlockedCount.setUrl("https://webapi.example:7090/series/secure/content/blocks-by-group?view=partner&duration=P30D");

        threatBlockedCount.setVerb("GET");
        threatBlockedCount.setHeaders(defaultHeaders);
        threatBlockedCount.setUrl("https://webapi.example:7090/series/secure/threat/blocks-by-group?view=partner&duration=P30D");

        protectionLevel.setVerb("GET");
        protectionLevel.setHeaders(defaultHeaders);
        protectionLevel.setUrl("https://webapi.example:7090/sb/partner/profile/");

        blockedCategories.setVerb("GET");
        blockedCategories.setHeaders(defaultHeaders);
        blockedCategories.setUrl("https://webapi.example:7090/service/sb/protection/");

        ipTracker.setVerb("POST");
        ipTracker.setHeaders(defaultHeaders);
        ipTracker.setUrl("https://webapi.example:7080/view-selector");

        externalIpAddress.setVerb("GET");
        externalIpAddress.setUrls(new String[] {
            "https://ipv4.icanhazip.com/",
            "http://ipv4.icanhazip.com/"
        });
        // Clears the placeholder credentials inherited from WebApiRequestConfig, so this probe
        // carries no username or password.
        externalIpAddress.setUsername(null);
        externalIpAddress.setPassword(null);

        externalIpv6Address.setVerb("GET");
        externalIpv6Address.setUrls(new String[] {
            "https://ipv6.icanhazip.com/",
            "http://ipv6.icanhazip.com/"
        });
        externalIpv6Address.setUsername(null);
        externalIpv6Address.setPassword(null);
        
        // Unlike the other requests, no headers are set here, so getHeaders returns null.
        translationsFile.setVerb("GET");
        translationsFile.setUrl("https://webapi.example:7091/secure-business/secureBusiness/app/translations/us_EG.json");
        translationsFile.setUsername(null);
        translationsFile.setPassword(null);

        subscriberSafety.setVerb("GET");
        subscriberSafety.setUrl("https://webapi.example:7090/account/partner");
        subscriberSafety.setHeaders(defaultHeaders);
    }


        
    /**
     * @return the contentBlockedCount
     */
    public WebApiRequestConfig getContentBlockedCount() {
        return contentBlockedCount;
    }

    /**
     * @param contentBlockedCount the contentBlockedCount to set
     */
    public void setContentBlockedCount(WebApiRequestConfig contentBlockedCount) {
        this.contentBlockedCount = contentBlockedCount;
    }

    /**
     * @return the threatBlockedCount
     */
    public WebApiRequestConfig getThreatBlockedCount() {
        return threatBlockedCount;
    }

    /**
     * @param threatBlockedCount the threatBlockedCount to set
     */
    public void setThreatBlockedCount(WebApiRequestConfig threatBlockedCount) {
        this.threatBlockedCount = threatBlockedCount;
    }

    /**
     * @return the protectionLevel
     */
    public WebApiRequestConfig getProtectionLevel() {
        return protectionLevel;
    }

    /**
     * @param protectionLevel the protectionLevel to set
     */
    public void setProtectionLevel(WebApiRequestConfig protectionLevel) {
        this.protectionLevel = protectionLevel;
    }

    /**
     * @return the blockedCategories
     */
    public WebApiRequestConfig getBlockedCategories() {
        return blockedCategories;
    }

    /**
     * @param blockedCategories the blockedCategories to set
     */
    public void setBlockedCategories(WebApiRequestConfig blockedCategories) {
        this.blockedCategories = blockedCategories;
    }

    /**
     * @return the ipTracker
     */
    public WebApiRequestConfig getIpTracker() {
        return ipTracker;
    }

    /**
     * @param ipTracker the ipTracker to set
     */
    public void setIpTracker(WebApiRequestConfig ipTracker) {
        this.ipTracker = ipTracker;
    }

    /**
     * @return The external IPv6 address request config
     */
    public ProbeUrlRequestConfig getExternalIpv6Address() {
        return externalIpv6Address;
    }

    /**
     * @param externalIpv6Address the external IPv6 address request config to set
     */
    public void setExternalIpv6Address(ProbeUrlRequestConfig externalIpv6Address) {
        this.externalIpv6Address = externalIpv6Address;
    }

    /**
     * @return The external IP address request config
     */
    public ProbeUrlRequestConfig getExternalIpAddress() {
        return externalIpAddress;
    }

    /**
     * @param externalIpAddress the external IP address request config to set
     */
    public void setExternalIpAddress(ProbeUrlRequestConfig externalIpAddress) {
        this.externalIpAddress = externalIpAddress;
    }

    /**
     * @return the translations file
     */
    public WebApiRequestConfig getTranslationsFile() {
        return translationsFile;
    }
    
    /**
     * @param translationsFile the translations file to set
     */
    public void setTranslationsFile(WebApiRequestConfig translationsFile) {
        this.translationsFile = translationsFile;
    }

    /**
     * @return the subscriberSafety
     */
    public WebApiRequestConfig getSubscriberSafety() {
        return subscriberSafety;
    }

    /**
     * @param subscriberSafety the subscriberSafety to set
     */
    public void setSubscriberSafety(WebApiRequestConfig subscriberSafety) {
        this.subscriberSafety = subscriberSafety;
    }
    
    

    /**
     * @return the dnsLookupTimeoutMS
     */
    public long getDnsLookupTimeoutMS() {
        return dnsLookupTimeoutMS;
    }

    /**
     * @param timeoutMS The time to set 
     */
    public void setDnsLookupTimeoutMS(long timeoutMS) {
        dnsLookupTimeoutMS = timeoutMS;
    }



    /**
     * Accepts any content; nothing is checked here.
     */
    @Override
    public void validate() throws IllegalArgumentException {

    }

    
    /**
     * Contains parameters needed to make a request to the Web API
     *
     */
    public static class WebApiRequestConfig {
        private String verb;
        private String[] headers;
        private String url;
        
        /**
         * These placeholder values stay in place unless a setter replaces them. Of the defaults
         * built here, only the probes and the translations file clear them.
         */
        private String username = "<username>";
        private String password = "<password>";
        
        /**
         * The default is 30000 ms, which is 30 seconds per request.
         */
        private int requestTimeoutMS = 30000;
        
        public WebApiRequestConfig() {
            ;
        }

        /**
         * @return the verb
         */
        public String getVerb() {
            return verb;
        }

        /**
         * @param verb the verb to set
         */
        public void setVerb(String verb) {
            this.verb = verb;
        }

        /**
         * @return the headers
         */
        public String[] getHeaders() {
            return headers;
        }

        /**
         * @param headers the headers to set
         */
        public void setHeaders(String[] headers) {
            this.headers = headers;
        }

        /**
         * @return the url
         */
        public String getUrl() {
            return url;
        }

        /**
         * @param url the url to set
         */
        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * @return the username
         */
        public String getUsername() {
            return username;
        }

        /**
         * @param username the username to set
         */
        public void setUsername(String username) {
            this.username = username;
        }

        /**
         * @return the password
         */
        public String getPassword() {
            return password;
        }

        /**
         * @param password the password to set
         */
        public void setPassword(String password) {
            this.password = password;
        }

        /**
         * @return the requestTimeoutMS
         */
        public int getRequestTimeoutMS() {
            return requestTimeoutMS;
        }

        /**
         * @param requestTimeoutMS the requestTimeoutMS to set
         */
        public void setRequestTimeoutMS(int requestTimeoutMS) {
            this.requestTimeoutMS = requestTimeoutMS;
        }
    }
    
    
    /**
     * Request config that lists several candidate urls in place of one, for example an https and
     * an http form of the same probe.
     */
    public static class ProbeUrlRequestConfig extends WebApiRequestConfig {
        private String[] urls;
        
        public ProbeUrlRequestConfig() {
            super();
        }

        /**
         * Not supported for probe configs, which hold several urls.
         */
        @Override
        public String getUrl() {
            // Probe configs carry several urls, so the single url inherited from the parent is
            // refused. Callers must use getUrls.
            throw new IllegalStateException("N/A, use getUrls");
        }

        
        /**
         * @param _urls the urls to set
         */
        public void setUrls(String[] _urls) {
            // The array is copied so that later changes by the caller don't affect this config. A
            // null argument throws a NullPointerException.
            urls = _urls.clone();
        }
        
        /**
         * @return the urls
         */
        public String[] getUrls() {
            return this.urls;
        }
        
    }
    
}
