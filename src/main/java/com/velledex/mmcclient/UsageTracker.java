package com.velledex.mmcclient;

import com.velledex.agent.messaging.model.AccountStat;
import com.velledex.agent.messaging.model.AccountUsageStat;
import com.velledex.common.account.Account2;
import com.velledex.common.account.AccountHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps at most one usage record per account url; calls are serialized on this instance.
 */
public final class UsageTracker {
  private final Map<AccountKey, AccountUsageStat> usageByAccount = new HashMap<AccountKey, AccountUsageStat>();

  /**
   * Records utilization data for the specified account. If utilization data has previously been
   * recorded for the account, it will be overwritten.
   */
  public final synchronized void recordUsage(Account2 account, long inBytes, long outBytes) {
    // Accounts with the same url share a key, so a later record replaces an earlier one.
    AccountKey key = new AccountKey(account);
    AccountUsageStat stat = new AccountUsageStat(inBytes, outBytes);
    usageByAccount.put(key, stat);
  }

  /**
   * Removes any recorded usage data.
   */
  public final synchronized void clear() {
    usageByAccount.clear();
  }

  /**
   * Copies usage records into the specified snapshot and results, stamped with the given time,
   * and then removes all usage data.
   */
  public final synchronized void flush(UsageSnapshot snapshot, Map<AccountStat, AccountUsageStat> results, long atTime) {
    // Every stored value is non-null, so the null check below only guards against a changed map.
    for (AccountKey key : usageByAccount.keySet()) {
      Account2 account = key.account;
      AccountUsageStat usageStat = usageByAccount.get(key);

      if (usageStat != null) {
        // The stat object itself is stamped and then shared by both output maps.
        usageStat.setDateTimeMillis(atTime);

        AccountStat accountStat = new AccountStat();

        accountStat.setUid(account.accountId);
        accountStat.setUrl(account.url);
        // Throws if getAppConfig returns null; the map is then left uncleared.
        accountStat.setAppType(AccountHelper.getAppConfig(account).getName());
        accountStat.setUser(account.getLabel());

        results.put(accountStat, usageStat);
        snapshot.accountStats.put(account, usageStat);
      }
    }

    // Cleared after copying, so the next flush reports only usage recorded since this one.
    usageByAccount.clear();
  }
}
