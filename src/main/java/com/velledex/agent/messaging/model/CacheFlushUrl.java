/*
 * Compares and hashes flush rules by their mode and URL expiration, so equal rules collapse to one
 * entry in sets or map keys.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;

/**
 * Represents a single cache flush rule given to the client: a URL expiration
 * and the flush mode to apply to it.
 * <p>
 */
public class CacheFlushUrl implements Serializable {

    private static final long serialVersionUID = 1L;

    private CacheFlushMode flushMode;
    private UrlExpiration urlExpiration;

    public UrlExpiration getUrlExpiration() {
        return urlExpiration;
    }

    public void setUrlExpiration(UrlExpiration urlExpiration) {
        this.urlExpiration = urlExpiration;
    }

    public CacheFlushMode getFlushMode() {
        return flushMode;
    }

    public void setFlushMode(CacheFlushMode flushMode) {
        this.flushMode = flushMode;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same two fields as equals; with both null, the result is 31*(31*1+0)+0 = 961.
        result = prime * result + ((flushMode == null) ? 0 : flushMode.hashCode());
        result = prime * result + ((urlExpiration == null) ? 0 : urlExpiration.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CacheFlushUrl other = (CacheFlushUrl) obj;
        // Compares the enum by reference, which also treats two null modes as equal.
        if (flushMode != other.flushMode)
            return false;
        // Handles null: two null expirations match, and otherwise UrlExpiration's own equals
        // decides, which must agree with its hashCode for this class to hash consistently.
        if (urlExpiration == null) {
            if (other.urlExpiration != null)
                return false;
        } else if (!urlExpiration.equals(other.urlExpiration))
            return false;
        return true;
    }

}
