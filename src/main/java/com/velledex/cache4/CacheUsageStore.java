/*
 * Declares per-account size storage: presence checks, removal and clearing, reading and writing
 * byte totals, listing entries, update start and scaled lookups.
 */
package com.velledex.cache4;

import java.util.List;

public interface CacheUsageStore
{
   boolean hasAccount(int accountId);
   void removeAccount(int accountId);
   void clearAccount(int accountId);
   long getAccountSize(int accountId);
   void putAccountSize(int accountId, long size);

   List<EffectiveBitrateConfig> listEntries();
   void beginUpdate();

   long getScaledSize(int accountId, double factor, long offset);
}
