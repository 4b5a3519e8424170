/*
 * Implements BlacklistStore over a CacheStore database plus a set of user-blocked domains kept in
 * Preferences. Each database-backed method opens the database before its call. Blocking and
 * allowing a domain change the preference set by copying it, editing the copy and writing it back,
 * then set the domain's flag in the database; isListed consults only the preference set. Entries
 * from blacklist files reach the database through putEntry and updateEntry.
 */
package com.velledex.f.blacklist;

import com.velledex.common.cache3.CacheStore;
import com.velledex.common.cache.impl.DomainBlacklistDao;
import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.datasource.cache.DataUsageAggregator;
import com.velledex.device.BlacklistStore;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;

public class DomainBlacklistStore implements BlacklistStore {
    /** Log Tag. */
    private static final Logger logger = LoggerFactory2.INSTANCE
            .getLogger(DomainBlacklistStore.class.getName());

    /** Managed database. */
    private final CacheStore database;

    /** App settings. */
    private final Preferences settings;

    /**
     * Creates a new domain blacklist store.
     * @param database Managed database
     * @param settings App settings
     */
    @Inject
    public DomainBlacklistStore(CacheStore database, Preferences settings) {
        this.database = database;
        this.settings = settings;
    }

    @Override
    public final boolean containsAny(String domain, Set<String> options) {
        boolean result;
        try {
            // Any exception, including one from open, is logged and the lookup returns false, so a
            // database failure reports the domain as not listed.
            database.open();
            result = database.containsAny(domain, options);
        } catch (Exception e) {
            logger.warn("Error looking up domain blacklist, "
                    + "domain=" + domain, e);
            result = false;
        }
        return result;
    }

	@Override
	public final void putEntry(String domain, String category) throws SQLException {
		database.open();
		// An anonymous HashSet subclass holding just this domain, so insertAll receives a
		// one-element set.
		final HashSet<String> domains_n_category = new HashSet<String>() {{
			add(domain);
		}};
		database.insertAll(domains_n_category, category);
	}

	@Override
	public final void updateEntry(String domain, String category)
			throws SQLException {
		// The stored set is copied into a new HashSet, changed and written back whole; this drops
		// the normalized domain from the user-blocked set before its category is updated.
		Set<String> domains = new HashSet<>();
		domains.addAll(settings.getStringSet(PreferenceKey.USER_BLOCKED_DOMAINS));
		domains.remove(DomainBlacklistDao.normalizeDomain(domain));
		settings.setStringSet(PreferenceKey.USER_BLOCKED_DOMAINS, domains);
		database.open(); // need to open database
		final Set<String> domains_n_category = new HashSet<String>() {{
			add(domain);
		}};
		database.updateAll(domains_n_category, category);
	}

	@Override
	public final void removeEntry(String domain) {
		// A null domain is logged and the method returns without touching preferences or the
		// database.
		if (domain == null) {
			logger.warn("addUserBlockedDomain: invalid null domain");
			return;
		}
		// add to temporary list
		String normalized = DomainBlacklistDao.normalizeDomain(domain);
		Set<String> domains = new HashSet<>();
		domains.addAll(settings.getStringSet(PreferenceKey.USER_BLOCKED_DOMAINS));
		// The preference set stores the normalized form, while setFlag below is given the domain
		// as passed in.
		domains.add(normalized);
		settings.setStringSet(PreferenceKey.USER_BLOCKED_DOMAINS, domains);

		// add to database
		try {
			database.open();
			// If setting the flag fails, the error is only logged; the preference change already
			// written stays in place.
			database.setFlag(domain, true);
		} catch (SQLException e) {
			logger.warn("Error recording blocked domain "
					+ domain, e);
		}
	}

	@Override
	public final void addEntry(String domain) {
		// remove from the user-blocked list
		if (domain != null) {
			Set<String> domains = new HashSet<>();
			domains.addAll(settings.getStringSet(PreferenceKey.USER_BLOCKED_DOMAINS));
			domains.remove(DomainBlacklistDao.normalizeDomain(domain));
			settings.setStringSet(PreferenceKey.USER_BLOCKED_DOMAINS, domains);
		}
		// add to database
		try {
			database.open();
			database.setFlag(domain, false);
		} catch (SQLException e) {
			logger.warn("Error recording allowed domain "
					+ domain, e);
		}
	}

	@Override
	public final boolean isListed(String domain) {
		// Normalizing first matches the form that removeEntry stores in the preference set.
		domain = DomainBlacklistDao.normalizeDomain(domain);
		Set<String> userBlockedDomains =
				settings.getStringSet(PreferenceKey.USER_BLOCKED_DOMAINS);
		return userBlockedDomains.contains(domain);
	}

	@Override
	public final void clear() {
		// Clears only the preference set; flags already written to the database are left as they
		// are.
		settings.setStringSet(PreferenceKey.USER_BLOCKED_DOMAINS, new HashSet<String>());
	}

	@Override
	public final String getLastEntry() throws SQLException {
		database.open();
		return database.getStatus();
	}

	@Override
	public final void deleteEntry(String hash) throws SQLException {
		database.open();
		database.deleteDomain(hash);
	}

	@Override
	public final String getNextEntry() throws SQLException {
		database.open();
		return database.getVersion();
	}

	@Override
	public final void markUsed(String hash) throws SQLException {
		database.open();
		database.deleteKey(hash);
	}

	@Override
	public final long count() throws SQLException {
		database.open();
		return database.count();
	}

	@Override
	public final void setLastCleanup(long time) throws SQLException {
		database.open();
		database.setLastCheckTime(time);
	}

	@Override
	public final void flush() {
		// Writes nothing to the database; it only increments the blocked count in
		// DataUsageAggregator.
		DataUsageAggregator.INSTANCE.incrementBlockedCount();
	}

	@Override
	public final void setRetention(long time) throws SQLException {
		database.open();
		database.deleteBefore(time);
	}

	@Override
	public final BlacklistConfig.BlacklistCategories getCategories(String host)
			throws SQLException {
		database.open();
		// The raw value stored for the host is mapped to a category through the current global
		// blacklist config.
		return MoboConfigInstance.get().getGlobal().getBlacklistConfig()
				.mapDbCategory(database.getValue(host));
	}

	@Override
	public final boolean isEnabled() {
		// Availability comes from the global config alone, with no database access.
		return MoboConfigInstance.get().getGlobal().getBlacklistConfig().isAvailable();
	}

}
