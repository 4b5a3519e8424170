package com.velledex.f.blacklist;

import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.TextUtils2;
import com.velledex.q.error.WrappedException;
import com.velledex.device.BlacklistStore;
import com.velledex.cache.HandleResolver;

import java.net.UnknownHostException;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Holds configuration under lock. The flagged, allowed and blocked caches are concurrent sets, so
 * they are read and written without the lock.
 */
public final class DomainBlacklist implements BlacklistService {
    private final Object lock = new Object();
    private final HandleResolver idResolver;
    private boolean enabled = false;
    private boolean safeDnsEnabled = false;
    private Set<Integer> browserAppIds = new HashSet<>();
    private Set<String> blacklistCategories = new HashSet<>();
    /** TTL for temporarily blocked domains. */
    private long ttl = 60;

    /** Cached list of flagged domains, all normalized to lowercase. */
    public final AbstractSet<String> flaggedDomains = new ConcurrentSkipListSet<>();
    /** Cached list of user-allowed domains, all normalized to lowercase. */
    private final AbstractSet<String> allowedDomains = new ConcurrentSkipListSet<>();
    /** Cached list of user-blocked domains, all normalized to lowercase. */
    private final AbstractSet<String> blockedDomains = new ConcurrentSkipListSet<>();
    /** Blacklist logic delegate. */
    private BlacklistStore delegate;

    public DomainBlacklist(HandleResolver idResolver) {
        this.idResolver = idResolver;
    }

    /**
     * Configures the blacklist.
     * @param settings App settings
     * @param mobo_config Universal App Config
     * @param handler Delegate for database logic
     */
    public final void configure(Preferences settings, MoboConfig mobo_config, BlacklistStore handler)
            throws UnknownHostException {
        // Read the blacklist config.
        BlacklistConfig config = mobo_config.getGlobal().getBlacklistConfig();

        // All configuration fields are replaced together under the lock, so readers see a
        // consistent set. Browser ids accumulate across calls, because that set is never cleared.
        synchronized (lock) {
            ttl = mobo_config.getGlobal().getBlacklistConfig().getTemporaryTTL(); // from moboconfig
            // enable blacklists?
            enabled = settings.getBoolean(PreferenceKey.BLACKLIST_ENABLED);
            // Resolve ids for the browser apps.
            String[] browsers = mobo_config.getGlobal().getBrowserApps();
            if (browsers != null) {
                for (String browser : browsers) {
                    try {
                        // A browser that fails to resolve is skipped, so the other browser ids are
                        // still collected.
                        browserAppIds.add(idResolver.resolveId(browser));
                    } catch (WrappedException e) {
                        // Skip browser apps that cannot be resolved.
                    }
                }
            }
            // Categories that domains are checked against.
            blacklistCategories.clear();
            // The categories are cleared first, so a reconfigure replaces them instead of merging
            // with old ones.
            blacklistCategories.addAll(Arrays.asList(config.getBlacklistCategories(settings)));
            // assign db wrapper
            this.delegate = handler;
            safeDnsEnabled = settings.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS);
        }
    }

    @Override
    public final boolean isEnabled() {
        synchronized (lock) {
            // Safe DNS turns this checking off even when the blacklist setting is on.
            return enabled && !safeDnsEnabled;
        }
    }

    @Override
    public final boolean checkDomain(String domain, boolean blocked) {
        if (blocked) {
            // The domain is recorded as flagged before the allow check, so even user-allowed
            // domains can show as flagged.
            flaggedDomains.add(TextUtils2.nullToEmpty(domain).toLowerCase());
        }
        if (allowedDomains.contains(TextUtils2.nullToEmpty(domain).toLowerCase())) {
            // allowed by the user
            return false;
        }
        BlacklistStore handler;
        Set<String> categories;
        synchronized (lock) {
            // The delegate and categories are copied under the lock and used outside it, so the
            // database call does not hold the lock. configure must run first, or the delegate is null.
            handler = delegate;
            categories = new HashSet<>(blacklistCategories);
        }
        // otherwise the delegate checks the domain against the configured categories
        return handler.containsAny(domain, categories);
    }

    @Override
    public final boolean isBlockedDomain(String domain) {
        if (domain == null) {
            return false;
        }
        // The in-memory cache is checked first; on a miss, the call falls through to the stored
        // list.
        if (blockedDomains.contains(TextUtils2.nullToEmpty(domain).toLowerCase())) {
            return true;
        }
        BlacklistStore delegateRef;
        synchronized (lock) {
            delegateRef = delegate;
        }
        return delegateRef.isListed(domain);
    }

    @Override
    public final void blockDomain(String domain) {
        BlacklistStore handler;
        synchronized (lock) {
            handler = delegate;
        }
        handler.removeEntry(domain); // add domain to user-blocked list and database
        handler.flush();
        // Null is cached as the empty string. The local cache is updated only after the delegate
        // calls return.
        blockedDomains.add(TextUtils2.nullToEmpty(domain).toLowerCase());
    }

    @Override
    public final void allowDomain(String domain) {
        BlacklistStore handler;
        synchronized (lock) {
            handler = delegate;
        }
        // add to database
        handler.addEntry(domain);
        blockedDomains.remove(TextUtils2.nullToEmpty(domain).toLowerCase());
        allowedDomains.add(TextUtils2.nullToEmpty(domain).toLowerCase());
    }

    @Override
    public final long getCacheTtl() {
        // This is read without the lock.
        return ttl;
    }

    @Override
    public final boolean isFlaggedDomain(String domain) {
        if (domain == null) {
            return false;
        }
        // Lower-cased to match how entries are stored in the cache.
        return flaggedDomains.contains(TextUtils2.nullToEmpty(domain).toLowerCase());
    }
}
