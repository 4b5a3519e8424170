/*
 * Declares a store of package-name entries with categories, a retention setting and a cleanup
 * timestamp. The methods that declare SQLException may fail with it. clear, isListed, addEntry,
 * removeEntry, containsAny, isEnabled and flush declare no checked exception, so callers handle no
 * SQL errors from them.
 */
package com.velledex.device;

import com.velledex.common.config.BlacklistConfig;

import java.sql.SQLException;
import java.util.Set;

public interface BlacklistStore
{
	void markUsed(String packageName) throws SQLException;

	String getNextEntry() throws SQLException;

	void clear();

	BlacklistConfig.BlacklistCategories getCategories(String packageName) throws SQLException;

	void deleteEntry(String packageName) throws SQLException;
	
	String getLastEntry() throws SQLException;
	
	void updateEntry(String newEntry, String packages) throws SQLException;
	
	boolean isListed(String packageName);
	
	void setLastCleanup(long timestamp) throws SQLException;
	
	void setRetention(long retention) throws SQLException;
	
	void addEntry(String key);
	
	void putEntry(String newEntry, String packages) throws SQLException;
	
	void removeEntry(String key);
	
	boolean containsAny(String key, Set<String> blacklistedHosts);
	
	long count() throws SQLException;
	
	boolean isEnabled();
	
	void flush();
}
