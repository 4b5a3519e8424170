package com.velledex.common.config;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Requests whose bandwidth is managed: of an app (or any app when null), to the given domain
 * patterns, with the given content types.
 */
public class BandwidthManagedRequestConfig implements MoboConfigBase {
    private static final long serialVersionUID = 1L;

    private String app;
    /**
     * Empty by default. validate() skips a null array altogether.
     */
    private String[] domains = {};
    private String[] contentTypes = {};

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String[] getDomains() {
        return domains;
    }

    public void setDomains(String[] domains) {
        this.domains = domains;
    }

    public String[] getContentTypes() {
        return contentTypes;
    }

    public void setContentTypes(String[] contentTypes) {
        this.contentTypes = contentTypes;
    }

    /**
     * Domains are regular expressions; a bad one is refused.
     */
    @Override
    public void validate() throws IllegalArgumentException {
        if (domains != null) {
            for (String pattern : domains) {
                try {
                    // Compiled only to check the syntax; the compiled pattern is not kept. A null
                    // entry throws NullPointerException here.
                    Pattern.compile(pattern);
                } catch (PatternSyntaxException pse) {
                    // Stops at the first bad pattern and reports only that one.
                    throw new IllegalArgumentException("Bad regex: " + pattern);
                }
            }
        }
    }
}
