/*
 * Holds the settings for forwarding traffic through a data compression proxy on an alternate
 * endpoint, together with the rules for which connections qualify and the page shown when a
 * request is held back. A list of ConfigurationConnectionType rules each names a connection type,
 * and the outer isMatch asks them in order and succeeds on the first hit. A rule can limit itself
 * to non-secure connections: a secured Wi-Fi connection still counts as non-secure when its public
 * state is not "0" and its security type is on the rule's list. Both constructors build the same
 * interstitial prompt, and validate checks the inherited settings before each rule.
 */
package com.velledex.common.config;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.core.TextUtils2;
import com.velledex.q.error.WrappedException;

import java.util.ArrayList;
import java.util.List;

public class DataCompressionProxyForwardingAlternateConfig extends DataCompressionProxyForwardingConfig {
    private static final long serialVersionUID = -714036687780465469L;

    /**
     * One matching rule: a connection type name, plus whether only non-secure connections of that
     * type qualify.
     */
    public static class ConfigurationConnectionType implements MoboConfigBase {
        private static final long serialVersionUID = -590554042676608268L;

        //
        // members
        //

        protected String connectionTypeName;
        /**
         * Defaults to true, so a rule made with the no-arg constructor matches only unsecured or
         * non-secure connections until this is changed.
         */
        protected boolean nonSecureOnly = true;
        /**
         * Compared case-insensitively with the Wi-Fi security type; when null, no secured
         * connection is ever treated as non-secure.
         */
        private String[] securityTypesConsideredNonSecure;

        //
        // ctor
        //

        public ConfigurationConnectionType() {
            super();
        }

        public ConfigurationConnectionType(String connectionTypeName,
                boolean nonSecureOnly,
                String[] securityTypesConsideredNonSecure) {
            this.connectionTypeName = connectionTypeName;
            this.nonSecureOnly = nonSecureOnly;
            this.securityTypesConsideredNonSecure = securityTypesConsideredNonSecure;
        }

        @Override
        public void validate() throws IllegalArgumentException {
            // The name is checked case-insensitively against every ConnectionType constant, so
            // "wifi" passes for WIFI, while a null, empty or unknown name throws.
            if(connectionTypeName==null || connectionTypeName.isEmpty()) {
                throw new IllegalArgumentException("Invalid connectionTypeName");
            }
            String l = connectionTypeName.toLowerCase();
            boolean b = false;
            for(ConnectionType c : ConnectionType.values()) {
                if(c.name().toLowerCase().equals(l)) {
                    b = true;
                    break;
                }
            }
            if(!b) {
                throw new IllegalArgumentException("Invalid connectionTypeName: " + connectionTypeName);
            }
        }

        public String getConnectionTypeName() {
            return this.connectionTypeName;
        }
        public void setConnectionTypeName(String v) {
            this.connectionTypeName = v;
        }

        public boolean isNonSecureOnly() {
            return this.nonSecureOnly;
        }
        public void setNonSecureOnly(boolean v) {
            this.nonSecureOnly = v;
        }

        public String[] getSecurityTypesConsideredNonSecure() {
            return this.securityTypesConsideredNonSecure;
        }
        public void setSecurityTypesConsideredNonSecure(String[] v) {
            this.securityTypesConsideredNonSecure = v;
        }

        //
        // behaviors
        //

        public boolean isMatch(ConnectionType connectionType, boolean connectionIsSecured, String wifiSecurityType, String wifiPublicState) {
            // A null or different connection type fails at once; the security checks below are
            // reached only for the type this rule names.
            if(connectionType==null || !connectionTypeName.toLowerCase().equals(connectionType.name().toLowerCase())) {
                return false;
            }
            if(!this.nonSecureOnly) {
                return true;
            }
            // When nonSecureOnly is set, an unsecured connection of the right type always matches.
            if(!connectionIsSecured) {
                return true;
            }
            // A secured connection matches only through the non-secure list, e.g. list {"WEP"},
            // security type "wep" and public state "1" gives true, while public state "0" gives
            // false.
            return isConsideredNonSecure(wifiSecurityType, wifiPublicState);
        }

        public boolean isConsideredNonSecure(String wifiSecurityType, String wifiPublicState) {
            // A public state of "0" rules out non-secure treatment before the list is even looked
            // at.
            if(wifiPublicState.equals("0")) {
                return false;
            }
            if(this.securityTypesConsideredNonSecure!=null) {
                // A null security type becomes empty, so it can match only an empty entry in the
                // list.
                String st = TextUtils2.nullToEmpty(wifiSecurityType).toLowerCase();
                for(String s : this.securityTypesConsideredNonSecure) {
                    if(s.toLowerCase().equals(st)) {
                        return true;
                    }
                }
            }
            return false;
        }

    }

    //
    // members
    //

    private ConfigurationConnectionType[] configurationConnectionTypes;

    /**
     * The new array holds the same rule objects as the source, since arraycopy copies references.
     * If the source has a null or empty array, the getter throws, the exception is swallowed, and
     * this copy keeps a null array.
     */
    public DataCompressionProxyForwardingAlternateConfig(DataCompressionProxyForwardingAlternateConfig config) {
        super(config);
        try {
            configurationConnectionTypes = new ConfigurationConnectionType[config
                    .getConfigurationConnectionTypes().length];
            System.arraycopy(config.configurationConnectionTypes, 0, configurationConnectionTypes, 0,
                    config.getConfigurationConnectionTypes().length);
        } catch(WrappedException e) {
            // NoOp
        }
        // Called after super(config), so the prompt built here replaces any value that constructor
        // put in nonSecureRetryRequests.
        setInterstitialPrompt();
    }

    /**
     * Builds one retry prompt, with a request matcher and an HTML reply, and stores it as the only
     * element of the inherited nonSecureRetryRequests array.
     */
    protected void setInterstitialPrompt() {
        NonSecureDCPRetryPromptConfig nonSecureRetryRequests = new NonSecureDCPRetryPromptConfig();
        RequestMatcherConfig requestMatcher = new RequestMatcherConfig();
        // Case-insensitive, dot-matches-newline pattern over the raw headers: it needs a
        // user-agent line containing android, mozilla/5.0 and applewebkit, and an accept line
        // containing text/html.
        requestMatcher.setHeaders("(?si)(?=.*user-agent:[^\r]*(?=[^\r]*android)(?=[^\r]*mozilla/5.0)(?=[^\r]*applewebkit).*\r.*)(?=.*accept:[^\r]*text/html).*");
        nonSecureRetryRequests.setRetryableRequests(new RequestMatcherConfig[] { requestMatcher });
        NonSecureDCPRetryPromptHtmlConfig promptHtml = new NonSecureDCPRetryPromptHtmlConfig();
        // The page is sent as a normal 200 reply, not as an error status.
        promptHtml.setStatus(200);
        // The Proceed button sets a cookie from the %%BYPASS_COOKIE%% token and reloads the
        // current address; Go Back steps back in history. Without JavaScript, only a notice that
        // it must be enabled is shown.
        promptHtml.setBody(
                " <html> <head> <script> function proceedAnyway() {"
                        + " document.cookie=\"%%BYPASS_COOKIE%%\";"
                        + " window.location.href=document.location.href; } </script> "
                        + "<noscript> <style type='text/css'> .scripton {display:none;} </style>"
                        + " </noscript> <style type=\"text/css\"> .myButton {"
                        + " -moz-box-shadow:inset 0px 34px 0px -15px #ffffff; -webkit-box-shadow:inset 0px 34px 0px -15px #ffffff;"
                        + " box-shadow:inset 0px 34px 0px -15px #ffffff; background-color:#ffffff; border:1px solid #000000;"
                        + " display:inline-block; cursor:pointer; color:#000000; font-family:Arial; font-size:15px; font-weight:bold;"
                        + " padding:9px 23px; text-decoration:none; text-shadow:0px -1px 0px #ffffff; } .myButton:hover { background-color:#ffffff; }"
                        + " .myButton:active { position:relative; top:1px; } </style> </head> <body> <img style='padding:30px;' src=\"http://internal-handler.example/assets/wifi_security_icon.png\" /> <div class='scripton' style='padding:30px;width:80%;max-width:600px;"
                        + "font-color:#333;font-family:Segoe UI, Tahoma, sans-serif;font-size:large;'><h2>Secure Wi-Fi"
                        + " is unable to secure this web site</h2>The web site, <b id='siteaddr'></b><script>document.getElementById('siteaddr').appendChild(document.createTextNode(document.location.href));</script>"
                        + " does not allow Secure Wi-Fi to establish a private connection on the public Wi-Fi network.<br/><br/><br/> "
                        + "<div id='buttons'><input action=\"action\" "
                        + "type=\"button\" class=\"myButton\" value=\"Go Back\" onclick=\"history.go(-1);\" />"
                        + "&nbsp;<input action=\"action\" type=\"button\" value=\"Proceed\" class=\"myButton\" onclick=\"javascript:proceedAnyway();\" /></div> </div> "
                        + "<noscript> <div class='scriptoff'><i><b>Javascript is disabled</b></i><br/>To continue browsing this website, javascript must be enabled.</div> </noscript> </body> </html>");
        // The headers end with a blank line (\r\n\r\n) to close the header block, and Connection:
        // close ends the connection after this reply.
        promptHtml.setHeaders(
                "Cache-control: no-cache\r\nContent-type: text/html\r\nConnection: close\r\n\r\n");
        nonSecureRetryRequests.setPromptHtml(promptHtml);
        this.nonSecureRetryRequests = new NonSecureDCPRetryPromptConfig[] { nonSecureRetryRequests };
    }

    @Override
    public void validate() {
        // Inherited settings are checked first, so their errors come before any rule error.
        super.validate();
        // A null rule array is accepted here, though the getter rejects it.
        if(this.configurationConnectionTypes!=null) {
            for(ConfigurationConnectionType c : this.configurationConnectionTypes) {
                c.validate();
            }
        }
    }

    public DataCompressionProxyForwardingAlternateConfig() {
        super();
        // Defaults to port 443 with SSL on.
        setProxyPort(443);
        setUseSSL(true);
        List<ConfigurationConnectionType> l = new ArrayList<>();
        // The default is one WIFI rule with nonSecureOnly true and no list, so it matches only
        // unsecured Wi-Fi connections.
        l.add(new ConfigurationConnectionType(ConnectionType.WIFI.name(), true, null));
        this.configurationConnectionTypes =
                l.toArray(new ConfigurationConnectionType[0]);
        setInterstitialPrompt();
    }

    public ConfigurationConnectionType[] getConfigurationConnectionTypes() throws WrappedException {
        // Null and empty are both rejected, which is the case the copy constructor catches.
        if(configurationConnectionTypes==null || configurationConnectionTypes.length==0) {
            throw new WrappedException("No configurationConnectionTypes");
        }
        return configurationConnectionTypes;
    }

    public void setConfigurationConnectionTypes(ConfigurationConnectionType[] v) {
        this.configurationConnectionTypes = v;
    }

    public boolean isMatch(ConnectionType connectionType, boolean connectionIsSecured, String wifiSecurityType, String wifiPublicState) {
        // The rules are OR-ed in array order; a null or empty array matches nothing.
        if(this.configurationConnectionTypes!=null) {
            for(ConfigurationConnectionType c : this.configurationConnectionTypes) {
                if(c.isMatch(connectionType, connectionIsSecured, wifiSecurityType, wifiPublicState)) {
                    return true;
                }
            }
        }
        return false;
    }

}
