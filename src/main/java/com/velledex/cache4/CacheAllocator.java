/*
 * Per-account cache operations the dynamic allocator relies on: it reads each account's cached
 * bytes through sizeOf, purges a disabled account's cache, and trims an account through applyLimit
 * once its limit drops.
 */
package com.velledex.cache4;

import com.velledex.accountstore.AccountManager;
import com.velledex.n.sql.FileKey;
import com.velledex.common.account.Account2;

import java.util.Set;

public interface CacheAllocator {
	int count();
	int purgeAccountCache(Account2 account, boolean wait);
	long sizeOf(Account2 account);
	void assignDomain(Account2 account, String domain);
	void applyLimit(AccountManager mAccountManager, int accountId, Set<FileKey> modified);
	boolean hasAny(Account2[] enabledAccounts, boolean enabled);
	CacheUsageManager getAccount();
	void flush();
}
