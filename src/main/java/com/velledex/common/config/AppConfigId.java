/*
 * Holds how an application is identified: a mode that must be one of the AppIdMode names, plus
 * domain, base objects, a connection-test switch and optional response matchers. setMode and
 * validate both check the mode against AppIdMode, case-insensitively, but the text is stored as
 * given.
 */
package com.velledex.common.config;

import com.velledex.q.error.StoreException;
import com.velledex.q.error.WrappedException;

/**
 * Identifies an application by domain or by header.
 */
public class AppConfigId implements MoboConfigBase {
	private static final long serialVersionUID = 8195549765508803813L;

    public enum AppIdMode {
        DOMAIN ("domain"),
        HEADER ("header");

        private final String _name;
        
        AppIdMode(String n) {
            _name = n;
        }

        /**
         * Unknown or null text throws WrappedException, since equalsIgnoreCase returns false for
         * null.
         */
        public static AppIdMode getMode(String n) throws WrappedException {
            for (AppIdMode mode : AppIdMode.values()) {
                if (mode.matches(n)) return mode;
            }
            throw new WrappedException("Invalid app ID mode: " + n);
        }
 
        public final String getName() {
            return _name;
        }

        public final boolean matches(String n) {
            return _name.equalsIgnoreCase(n);
        }

    }


    private String mode;
    private String domain;
    /**
     * Defaults to a single entry; setBaseObjs turns null into an empty array, so the getter never
     * returns null.
     */
    private String[] baseObjs = {"favicon.ico"};
    private boolean connTestEnabled = true;

    private RequestMatcherConfig[] responses;
    
	public AppConfigId() {
	    
	}

	public String getMode() throws WrappedException {
	    if (mode == null)
	        throw new WrappedException("No mode specified");
        return mode;
    }

    public void setMode(String mode) throws StoreException {
        // Accepts any case, for example "Domain", and keeps that exact text rather than the enum's
        // name.
        if (!validateMode(mode)) {
            throw new StoreException("Unsupported mode: " + mode);
        }
        this.mode = mode;
    }

    public boolean validateMode(String m) {
        for(AppIdMode mode : AppIdMode.values()) {
            if (mode.matches(m)) return true;
        }
        return false;
    }

    public void setBaseObjs(String[] baseObjs) {
        if (baseObjs == null) {
            this.baseObjs = new String[0];
        }
        else {
            this.baseObjs = baseObjs;
        }
    }

    public String[] getBaseObjs() {
        return this.baseObjs;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
    
    public void setConnTestEnabled(boolean enabled) {
        this.connTestEnabled = enabled;
    }
    
    public boolean isConnTestEnabled() {
        return connTestEnabled;
    }

    public void setResponses(RequestMatcherConfig[] responses) {
        this.responses = responses;
    }

    public RequestMatcherConfig[] getResponses() {
        return responses;
    }
    
    public boolean hasResponses() {
        // True for an empty array as well; only null counts as having no responses.
        return (responses != null);
    }

    @Override
    public void validate() {
        // An unset mode passes here, although getMode will later throw for it.
        if (mode != null && !validateMode(mode))
            throw new IllegalArgumentException("Unsupported mode: " + mode);
    }
}
