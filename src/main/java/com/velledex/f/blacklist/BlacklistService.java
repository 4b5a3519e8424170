package com.velledex.f.blacklist;

/**
 * Lookup and update operations for domain blacklisting. Domains are passed as Unicode names.
 */
public interface BlacklistService {
    /**
     * Checks to see if domain blacklist checking is enabled.
     * @return True if blacklist checking is enabled
     */
    boolean isEnabled();

    /**
     * Checks if a domain has been blocked by the user.
     * @param domain Unicode name of the domain to look up
     * @return True if the domain is blocked
     */
    boolean isBlockedDomain(String domain);

    /**
     * Checks a domain against the blacklist.
     * @param domain Unicode name of the domain to look up
     * @param blocked If true, the domain is recorded as flagged
     * @return True if the domain is blacklist blocked
     */
    boolean checkDomain(String domain, boolean blocked);

    /**
     * Gets the TTL for temporarily blocked domains.
     * @return The cache TTL
     */
    long getCacheTtl();

    /**
     * Blacklist a domain.
     * @param domain Unicode name of the domain to blacklist
     */
    void blockDomain(String domain);

    /**
     * Allow a domain.
     * @param domain Unicode name of the domain to whitelist
     */
    void allowDomain(String domain);

    /**
     * Checks if a domain has been flagged while checking it against the blacklist.
     * @param domain Unicode name of the domain to look up
     * @return True if the domain is flagged
     */
    boolean isFlaggedDomain(String domain);


}
