/*
 * Computes a whole-cache byte budget and reshapes the set of enabled per-account caches to fit it.
 * allocate proceeds only when the global percentage is nonzero and a connection exists. Under a
 * lock, computeAllocation loads accounts, measures their current use and scores them with daily
 * bytes-saved statistics. It then drops stale empty accounts, sorts the rest and picks a grow,
 * add, shrink or remove strategy by where the target falls among precomputed size totals. Helpers
 * return signed byte deltas that are added to a running allocated total, and the resulting sizes
 * go into atomic fields that enableAccount later reads.
 */
package com.velledex.cache4;

import com.velledex.agent.core.task.AccountCache;
import com.velledex.accountstore.AccountManager;
import com.velledex.n.sql.FileKey;
import com.velledex.common.account.Account2;
import com.velledex.common.account.AccountHelper;
import com.velledex.common.cachestats.CacheEntryInfo;
import com.velledex.common.cachestats.CacheUsageRecord;
import com.velledex.common.cachestats.ConnectionStat;
import com.velledex.common.cache3.FileDao;
import com.velledex.common.cache3.MessageStore;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.J2ObjcEnvironment;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.transfer.ReaderFactory;

import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Dynamic Cache Allocator. Ranks cache accounts by bytes saved per cached byte and resizes,
 * adds or removes accounts to fit a target cache size.
 */
public class DynamicCacheAllocator {

  /**
   * Seven characters, used to strip the scheme from account URLs built by toHttpUrl.
   */
  private static final int HTTP_PREFIX_LENGTH = "http://".length();

  private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(DynamicCacheAllocator.class.getSimpleName());

  /**
   * Bytes allocated across enabled accounts, set at the end of each successful computeAllocation
   * and raised by enableAccount.
   */
  public final AtomicLong allocatedSize = new AtomicLong();

  /**
   * Bytes cached across all accounts as of the last successful run.
   */
  public final AtomicLong usedSize = new AtomicLong();

  /**
   * Last computed budget in bytes; enableAccount admits an account only while its limit fits under
   * this minus allocatedSize.
   */
  private final AtomicLong targetSize = new AtomicLong();

  /**
   * Serializes computeAllocation so two runs do not resize the same accounts at once.
   */
  private final Object lock = new Object();

  /**
   * Percentage of free plus used space to use as cache.
   */
  public int cachePercent = 0;

  /**
   * Time of the last ranked-account dump, limiting it to once per configured interval unless debug
   * logging is on.
   */
  private long lastLogTime = 0;

  /**
   * Set when the budget falls below the configured minimum target; that run passes each stored
   * account to disableOrRemove. Cleared on the next run that meets the minimum.
   */
  public boolean disabled = false;

  /**
   * Keeps the disable warning to one per disabled period; later runs log at debug.
   */
  private boolean disableLogged = false;

  private final MessageStore usageTracker;

  private final AccountCache accountStore;

  /**
   * Always true as constructed, so computeAllocation refreshes sizes from the allocator and
   * resizeAccount takes the applyLimit branch.
   */
  private final boolean optimumEnabled;

  private final ReaderFactory featureFlags;

  private final NetworkCallbacks cachingStatus;

  private final CacheAllocator accountAllocator;

  private final GlobalConfig config;

  private final FileDao topSitesSource;

  private final Preferences sizeProvider;

  private final AccountManager context;

  public DynamicCacheAllocator(AccountManager context, AccountCache accountProvider, MessageStore statsProvider,
      FileDao domainInfoProvider, GlobalConfig config,
      int percentOfFreeSpaceAsCache, Preferences sizeProvider, ReaderFactory featureFlags,
      NetworkCallbacks cachingStatus, CacheAllocator accountAllocator) {
    this.context = context;
    this.accountStore = accountProvider;
    this.usageTracker = statsProvider;
    this.topSitesSource = domainInfoProvider;
    this.config = config;
    this.optimumEnabled = true;
    this.cachePercent = percentOfFreeSpaceAsCache;
    this.sizeProvider = sizeProvider;
    this.featureFlags = featureFlags;
    this.cachingStatus = cachingStatus;
    this.accountAllocator = accountAllocator;
  }

  /**
   * Returns 0 without touching any account when the global percentage is 0 or there is no
   * connection; otherwise it returns the allocated byte total from computeAllocation.
   */
  public final long allocate(long freeSpace) {
    long dcaPct = MoboConfigInstance.get().getGlobal().getDynamicCacheTotalSizePercentDefault();
    // if any of these are not set, do not do dynamic cache allocation
    if (dcaPct == 0 || !this.cachingStatus.isConnected()) {
      LOG.warn("Dynamic allocation disabled: dcapct={} caching={}", dcaPct,
          !this.cachingStatus.isConnected());
      return 0;
    }
    synchronized (this.lock) {
      long allocation = this.computeAllocation(freeSpace);
      return allocation;
    }
  }

  private long computeAllocation(long freeSpace) {
    // Checked again because the connection can drop between allocate's check and acquiring the
    // lock.
    if (!this.cachingStatus.isConnected()) {
      LOG.warn("Caching not enabled, skipping DCA");
      return 0;
    }
    long maxAccountSize;
    long minAccountSizeIfFull;
    long optimumAccountSizeIfFull;
    long minAccountUsed;
    long totalAllocatedSize;
    RankedAccount[] rankedAccounts;
    long targetSize;
    long totalUsedSize;
    List<CacheEntryInfo> domains;
    List<Account2> toRemoveAccountsCache;
    // addNewAccounts increments this counter. It must start at zero so that the final max-count
    // prune counts only accounts added in this run.
    addedCount = 0;

    try {
      List<Account2> allAccounts = this.accountStore.loadAccounts();
      // Config values are in MB and converted to bytes; the long cast before multiplying keeps
      // large MB counts from overflowing int.
      maxAccountSize = ((long) this.config.getDynamicCacheDefaultMaxMB()) * 1024 * 1024;
      int minAccountCache = this.config.getDynamicCacheMinSizeMB();
      Map<String, Integer> mapAccount2Index = new HashMap<String, Integer>();
      ArrayList<RankedAccount> rankedAccountsList = new ArrayList<RankedAccount>();
      totalUsedSize = 0;
      long minAccountsSize = 0;
      totalAllocatedSize = 0;
      optimumAccountSizeIfFull = 0;
      minAccountSizeIfFull = 0;
      for (int i = 0; i < allAccounts.size(); i++) {
        Account2 account2 = allAccounts.get(i);
        // Index into rankedAccountsList, valid only until pruneStaleAccounts removes entries;
        // after that the map is used only for membership checks.
        mapAccount2Index.put(account2.url, i);

        RankedAccount rankedAccount = new RankedAccount();
        rankedAccount.account = account2;
        if (this.optimumEnabled) {
          // Refreshes the account's cached byte count from the allocator before any total uses it.
          account2.cacheSize = this.accountAllocator.sizeOf(account2);
        }
        // Default score for accounts without usage stats, so a smaller cache ranks slightly higher
        // and an empty one scores 0; applyDailyUsage may replace it.
        if (rankedAccount.account.cacheSize > 0) {
          rankedAccount.ratio = 1.0f / rankedAccount.account.cacheSize;
        } else {
          rankedAccount.ratio = 0f;
        }
        // Ten percent headroom over current use, e.g. 100 MB cached gives a suggested limit of 110
        // MB.
        rankedAccount.suggestedSize = (long) (rankedAccount.account.cacheSize * 1.1f);
        // Totals that choose the branch below. minAccountsSize assumes each account at least
        // maxAccountSize, and totalAllocatedSize sums current limits. The optimum and minimum "if
        // full" totals use the suggested size or current use, each floored at the minimum account
        // size.
        minAccountsSize += Math.max(maxAccountSize, rankedAccount.suggestedSize);
        totalAllocatedSize += rankedAccount.account.maxCacheSize * 1024L * 1024;
        totalUsedSize += Math.max(rankedAccount.account.cacheSize, 0);
        optimumAccountSizeIfFull += Math.max(minAccountCache * 1024L * 1024, rankedAccount.suggestedSize);
        minAccountSizeIfFull += Math.max(minAccountCache * 1024L * 1024, rankedAccount.account.cacheSize);
        rankedAccountsList.add(rankedAccount);
      }

      // Must run before pruning: it reads list positions through the map, which pruning shifts,
      // and pruning depends on the bytesSaved values it fills in.
      applyDailyUsage(rankedAccountsList, mapAccount2Index);

      // Domains not updated since this cutoff count as stale, both for pruning and for adding new
      // accounts.
      Calendar cc = Calendar.getInstance();
      cc.add(Calendar.HOUR_OF_DAY, -this.config.getDynamicCacheDomainFreshnessHours());
      long freshnessCutOff = cc.getTimeInMillis();
      toRemoveAccountsCache = new ArrayList<Account2>();
      this.topSitesSource.open();
      pruneStaleAccounts(topSitesSource, rankedAccountsList, mapAccount2Index, freshnessCutOff, toRemoveAccountsCache);

      int minAccount = this.config.getDynamicCacheMinAccountCount();
      // Bytes needed to give minAccount accounts their minimum size, used to choose between the
      // last two branches.
      long minAccountIfFull = (long) this.config.getDynamicCacheMinSizeMB() * 1024 * 1024 * minAccount;

      // The single-element array lets rankAccounts hand back the bytes needed by the top
      // minAccount accounts alongside the sorted array.
      final long[] minAccountUsed2 = new long[1];
      rankedAccounts = rankAccounts(rankedAccountsList, minAccount, (long) minAccountCache, minAccountUsed2);
      minAccountUsed = minAccountUsed2[0];
      // Budget is a percentage of used plus free bytes, multiplied before dividing to avoid
      // truncation; e.g. 200 MB used, 800 MB free and 50 percent give 500 MB.
      targetSize = (totalUsedSize + freeSpace) * (long) this.cachePercent / 100;

      if (LOG.isDebugEnabled() || (this.lastLogTime < System.currentTimeMillis()
          - (long) this.config.getDynamicCacheRankedAccountLogIntervalMS())) {
        LOG.warn("Ranked accounts:");
        for (RankedAccount rankedAccount : rankedAccounts) {
          LOG.warn("DCA: " + rankedAccount);
        }
        lastLogTime = System.currentTimeMillis();
      }

      // Candidate domains for new accounts, capped by the smaller of the top-site limit and the
      // account maximum.
      domains = topSitesSource.findSummaries(
              Math.min(
                  config.getDataUsageResourceTrackingTopSiteLimit(),
                  config.getDynamicCacheMaxAccountCount()
              )
      );

      // Count of top-ranked accounts kept; each branch lowers it when it drops accounts from the
      // tail.
      int accountsToRank = rankedAccounts.length;
      // Too many accounts: the lowest-ranked excess is dropped, e.g. 12 ranked with a maximum of
      // 10 removes indices 10 and 11. removeAccounts returns a negative delta, so += subtracts.
      if (accountsToRank > config.getDynamicCacheMaxAccountCount()) {
        int numToRemove = (accountsToRank - config.getDynamicCacheMaxAccountCount());
        LOG.warn("Pruning accounts: {} ranked accounts, max {}, removing {}", accountsToRank,
            config.getDynamicCacheMaxAccountCount(), numToRemove);
        totalAllocatedSize += removeAccounts(accountsToRank - numToRemove, rankedAccounts, accountsToRank);
        accountsToRank = accountsToRank - numToRemove;
      } else if (freeSpace / (1024 * 1024) < config.getMinFreeSpaceMB()) {
          LOG.warn("Free space below minimum allowed, removing accounts" +
                  " freeSpace={} minFreeSpaceMB={}", freeSpace, config.getMinFreeSpaceMB());
          totalAllocatedSize += removeAccounts(0, rankedAccounts, accountsToRank);
          targetSize = 0;
          accountsToRank = 0;
      } else if (targetSize > minAccountsSize && targetSize > totalAllocatedSize) {
        LOG.warn("Adding accounts, targetSize={} totalMaxSize={} totalAllocatedSize={}",
            targetSize, minAccountsSize, totalAllocatedSize);
        long increasedAllocatedSize = growAllocation(targetSize - totalAllocatedSize, maxAccountSize, rankedAccounts, accountsToRank, true);
        totalAllocatedSize += increasedAllocatedSize;
        totalAllocatedSize += addNewAccounts(targetSize - totalAllocatedSize, domains, maxAccountSize, mapAccount2Index, freshnessCutOff, true);
      } else if (targetSize >= minAccountSizeIfFull) {
        long optimumAccountIncreaseBy = 0;
        // Stays true unless growth happens; when false, the later shrink will not cut an account
        // below its suggested size.
        boolean skipFloorInall = true;
        if (targetSize > optimumAccountSizeIfFull) {
          LOG.warn("Increasing allocated by {} targetSize={} totalMinSize={}",
              targetSize - optimumAccountSizeIfFull, targetSize, minAccountSizeIfFull);
          optimumAccountIncreaseBy = growAllocation(targetSize - optimumAccountSizeIfFull, maxAccountSize, rankedAccounts, accountsToRank, false);
          totalAllocatedSize += optimumAccountIncreaseBy;
          skipFloorInall = false;
        } else {
          LOG.warn("No room to increase, targetSize={} totalMinSize={} totalOptimumSize={}",
              targetSize, minAccountSizeIfFull, optimumAccountSizeIfFull);
        }

        // Only the budget left above the current-use floor plus the growth just made goes to new
        // accounts.
        if (targetSize > minAccountSizeIfFull + optimumAccountIncreaseBy) {

          LOG.warn("Adding new accounts, targetSize={} totalMinSize={} deltaAllocated={}",
              targetSize, minAccountSizeIfFull, optimumAccountIncreaseBy);

          long newAccountSize = addNewAccounts(targetSize - minAccountSizeIfFull - optimumAccountIncreaseBy,
              domains, maxAccountSize, mapAccount2Index, freshnessCutOff, false);
          totalAllocatedSize += newAccountSize;
        }

        if (targetSize < totalAllocatedSize) {
          LOG.warn("Decreasing allocated by {} targetSize={} totalMinSize={} totalAllocatedSize={}",
              totalAllocatedSize - targetSize, targetSize, minAccountSizeIfFull, totalAllocatedSize);
          totalAllocatedSize += shrinkAllocation(totalAllocatedSize - targetSize,
              minAccountCache, rankedAccounts, accountsToRank, skipFloorInall);
        }
      } else if (targetSize >= minAccountUsed) {
        LOG.warn("Removing accounts, targetSize={} minAccountUsed={}", targetSize, minAccountUsed);
        if (rankedAccounts.length > 0) {
          int removeTo = minAccount;
          int removeFrom = accountsToRank;
          for (int i = removeFrom - 1; i >= removeTo; i--) {
            RankedAccount rankedAccount = rankedAccounts[i];
            long removedSize = rankedAccount.account.maxCacheSize * 1024L * 1024;
            disableOrRemove(toRemoveAccountsCache, rankedAccount.account);
            totalAllocatedSize -= removedSize;
            // removeFrom ends as the number of accounts kept, which bounds the shrink pass and
            // becomes accountsToRank.
            removeFrom = i;
            if (totalAllocatedSize <= targetSize) {
              break;
            }
          }
          if (totalAllocatedSize > targetSize) {
            LOG.warn("decreaseAllocated: totalAllocatedSize={} targetSize={}", totalAllocatedSize, targetSize);
            totalAllocatedSize += shrinkAllocation(totalAllocatedSize - targetSize, minAccountCache, rankedAccounts, removeFrom, true);
          }
          accountsToRank = removeFrom;
        }
      } else if (targetSize < minAccountIfFull) {
        LOG.warn("Less than minimum accounts, doing nothing, targetSize={} minAccountSize={}", targetSize, minAccountIfFull);
        totalAllocatedSize += removeAccounts(minAccount, rankedAccounts, accountsToRank);
        totalAllocatedSize += shrinkAllocation(totalAllocatedSize - targetSize,
            minAccountCache, rankedAccounts, minAccount, true);
        accountsToRank = minAccount;
      } else {
        /*
         * we have enough room for the minimum accounts: drop the accounts beyond the minimum
         * count and shrink the remaining ones to fit
         */
        LOG.warn("Minimum accounts, targetSize={} minAccountSize={}", targetSize, minAccountIfFull);

        totalAllocatedSize += removeAccounts(minAccount, rankedAccounts, accountsToRank);
        totalAllocatedSize += shrinkAllocation(totalAllocatedSize - targetSize,
            minAccountCache, rankedAccounts, minAccount, true);
        accountsToRank = minAccount;
      }

      // Newly added accounts also count toward the maximum, but the excess is removed only from
      // the tail of the kept ranked accounts. For example, 8 kept plus 4 added with a maximum of
      // 10 removes ranked indices 6 and 7.
      if (addedCount + accountsToRank > this.config.getDynamicCacheMaxAccountCount()) {
        int numToRemove = Math.min(accountsToRank, (addedCount + accountsToRank - this.config.getDynamicCacheMaxAccountCount()));
        LOG.warn("Pruning accounts: {} ranked accounts, {} added accounts, max {}, removing {}",
            accountsToRank, addedCount, this.config.getDynamicCacheMaxAccountCount(), numToRemove);
        totalAllocatedSize += removeAccounts(accountsToRank - numToRemove, rankedAccounts, accountsToRank);
      }


      LOG.warn(String.format("%,d free + %,d used * %d%% = %,d target, %,d allocated",
          freeSpace, totalUsedSize, cachePercent, targetSize, totalAllocatedSize));
      // Published before the minimum-target check, so these values are set even when caching is
      // then disabled.
      this.allocatedSize.set(totalAllocatedSize);
      this.usedSize.set(totalUsedSize);
      this.targetSize.set(targetSize);
      this.accountStore.commit();
      // A budget below the configured floor disables caching: each account from getAllAccounts
      // goes through disableOrRemove, and the warning is logged once until the budget recovers.
      long minTargetSize = this.config.getDynamicCacheMinTargetSizeMB() * 1024L * 1024;
      if (minTargetSize > targetSize) {
        this.disabled = true;
        for (Account2 account : this.accountStore.getAllAccounts()) {
          disableOrRemove(this.accountStore.getAllAccounts(), account);
        }
        if (!this.disableLogged) {
          LOG.warn("Disabling caching: targetSize={} > minTargetSize={}", targetSize, minTargetSize);
          this.disableLogged = true;
        } else {
          LOG.debug("Disabled caching: targetSize={} > minTargetSize={}", targetSize, minTargetSize);
        }
      } else {
        if (this.disabled) {
          LOG.warn("Re-enable caching, targetSize={} minTargetSize={}", targetSize, minTargetSize);
        }
        this.disabled = false;
        this.disableLogged = false;
      }
      return totalAllocatedSize;
    } catch (SQLException e) {
      LOG.error("Allocation error", e);
      return 0;
    }
  }

  /**
   * Replaces a matched account's score with bytes served from cache over the configured days
   * divided by bytes cached; e.g. 50 MB saved on 10 MB cached gives 5.0. Records are matched by
   * turning their key into an account URL, and accounts without a record keep their default score.
   */
  private void applyDailyUsage(ArrayList<RankedAccount> rankedAccountsList, Map<String, Integer> mapAccount2Index)
      throws SQLException {
    Calendar cc = Calendar.getInstance();
    long endTime = cc.getTimeInMillis();
    cc.add(Calendar.DATE, -this.config.getDataUsageStatisticsCutoffDays());
    long startTime = cc.getTimeInMillis();

    this.usageTracker.open();
    List<CacheUsageRecord> cacheUsageRecords;
    // Under J2ObjC the query receives an extra argument of 100.
    if (J2ObjcEnvironment.isJ2objc()) {
      cacheUsageRecords = this.usageTracker.getDomainStatistics(startTime, endTime, 100);

    } else {
      cacheUsageRecords = this.usageTracker.getDomainStatistics(startTime, endTime);
    }
    for (int i = 0; i < cacheUsageRecords.size(); i++) {
      String domainString = cacheUsageRecords.get(i).cacheKey;
      if (domainString != null) {
        Integer index = mapAccount2Index.get(toHttpUrl(domainString));
        if (index != null) {
          RankedAccount rankedAccount = rankedAccountsList.get(index);
          rankedAccount.bytesSaved = cacheUsageRecords.get(i).bytesFromCache;
          // Accounts with savings but nothing cached keep their default score of 0 rather than
          // dividing by zero.
          if (rankedAccount.bytesSaved > 0 && rankedAccount.account.cacheSize > 0) {
            rankedAccount.ratio = (float) ((double) rankedAccount.bytesSaved) / rankedAccount.account.cacheSize;
          }
        }
      } else {
        LOG.info("Cached domain not in top daily list: {}", domainString);
      }
    }
  }

  /**
   * Drops accounts that hold nothing and saved nothing when the first stats row for their domain
   * is older than the cutoff; accounts with no stats rows are kept.
   */
  private void pruneStaleAccounts(FileDao fileDao, ArrayList<RankedAccount> rankedAccountsList, Map<String, Integer> mapAccount2Index,
      long freshnessCutOff, List<Account2> toRemoveAccountsCache) throws SQLException {
    for (int i = 0; i < rankedAccountsList.size(); i++) {
      RankedAccount rankedAccount = rankedAccountsList.get(i);
      if (rankedAccount.account.cacheSize == 0 && rankedAccount.bytesSaved == 0) {
        String domainName = rankedAccount.account.url.substring(HTTP_PREFIX_LENGTH, rankedAccount.account.url.length() - 1);
        List<ConnectionStat> connectionStats = fileDao.findByDomain(domainName);
        if (connectionStats.size() > 0) {
          ConnectionStat domainInformation = connectionStats.get(0);
          if (domainInformation.updateDate < freshnessCutOff) {
            rankedAccountsList.remove(i);
            mapAccount2Index.remove(rankedAccount.account.url);
            LOG.info("Removing account: {} lastUpdateDate={} freshnessCutoff={}", rankedAccount.account,
                domainInformation.updateDate, freshnessCutOff);
            disableOrRemove(toRemoveAccountsCache, rankedAccount.account);
            // Removal shifts later entries down, so the same index is examined again.
            i--;
          }
        }
      }
    }
  }

  /**
   * Sorts descending by score and adds the larger of the minimum size and current use, over the
   * first minAccount accounts, into minAccountUsed[0].
   */
  private static RankedAccount[] rankAccounts(ArrayList<RankedAccount> rankedAccountsList,
      int minAccount, long minCache, long[] minAccountUsed) {
    RankedAccount[] rankedAccounts = new RankedAccount[rankedAccountsList.size()];
    rankedAccountsList.toArray(rankedAccounts);
    Arrays.sort(rankedAccounts);

    int topTo = Math.min(minAccount, rankedAccounts.length);
    for (int i = 0; i < topTo; i++) {
      minAccountUsed[0] += Math.max((long) (1024 * 1024) * minCache, rankedAccounts[i].account.cacheSize);
    }

    return rankedAccounts;
  }

  /**
   * Admits an account only if its limit fits in the headroom left by the last run; e.g. target 500
   * MB and allocated 480 MB leave 20 MB, so a 50 MB account is refused. Otherwise its limit is
   * counted, and it is enabled, stored and committed.
   */
  public final void enableAccount(Account2 account2) {
    if (account2 == null) {
      return;
    }
    if (this.targetSize.longValue() - this.allocatedSize.longValue() < account2.maxCacheSize * 1024L * 1024) {
      return;
    }
    if (!account2.enabled) {
      LOG.warn("Enabling: {}", account2.url);
    }
    this.allocatedSize.addAndGet(account2.maxCacheSize * 1024L * 1024);
    account2.setEnabled(true);
    this.accountStore.addAccount(account2);
    this.accountStore.commit();
  }

  /**
   * Disables or removes ranked entries from index removeTo up to but excluding removeFrom,
   * returning the negated sum of their limits in bytes so callers can add it.
   */
  private long removeAccounts(int removeTo, RankedAccount[] rankedAccounts, int removeFrom) {
    //removeTo index, removeFrom is count
    List<Account2> toRemoveAccountsCache = new ArrayList<Account2>();
    long totalRemoved = 0;
    for (int i = removeTo; i < removeFrom; i++) {
      RankedAccount rankedAccount = rankedAccounts[i];
      totalRemoved += rankedAccount.account.maxCacheSize * 1024L * 1024;
      disableOrRemove(toRemoveAccountsCache, rankedAccount.account);
    }
    return -totalRemoved;
  }

  /**
   * Accounts for which AccountHelper.hasEndTime holds are kept but disabled, with their cache
   * purged while waiting; others go through mergeAccount with the given list.
   */
  private void disableOrRemove(List<Account2> removedAccountsCache, Account2 account) {
    if (AccountHelper.hasEndTime(account)) {
      LOG.info("Disabling account: {} {}", account.url, account.maxCacheSize);
      account.setEnabled(false);
      this.accountStore.addAccount(account);
      this.accountAllocator.purgeAccountCache(account, true);
    } else {
      LOG.info("Removing account: {} {}", account.url, account.maxCacheSize);
      accountStore.mergeAccount(account, removedAccountsCache);
    }
  }


  /**
   * Walks from the lowest-ranked account upward, cutting each to its floor until the requested
   * bytes are freed. The account that would overshoot is cut only by the remainder, rounded up to
   * a whole MB, and the negative bytes freed are returned. Example: 30 MB needed and a tail
   * account at 100 MB with a 50 MB floor give a new limit of 70 MB and a return of -30 MB.
   */
  private long shrinkAllocation(long decreaseAllocatedSize, int minAccountCache, RankedAccount[] rankedAccounts, int rankedAccountsLength, boolean skipFloorInall) {
    // A negative request means the limits are already under budget.
    if (decreaseAllocatedSize < 0) {
      return 0;
    }
    long decreaseBy = 0;
    int to = rankedAccountsLength - 1;
    for (int i = to; i >= 0; i--) {
      /**
       * If we are decreasing we need to either not let it go below the configured minAccount
       * or we do not want to decrease it below what it was
       */
      long minSize = skipFloorInall?
          minAccountCache * 1024L * 1024:
          Math.max(rankedAccounts[i].suggestedSize, minAccountCache * 1024L * 1024);
      long sizeChange = rankedAccounts[i].account.maxCacheSize * 1024L * 1024 - minSize;
      if (decreaseBy + sizeChange > decreaseAllocatedSize) {
        int newSize = (int) (Math.ceil((decreaseAllocatedSize - decreaseBy) / (1024.0 * 1024.0)));
        decreaseBy -= this.resizeAccount(rankedAccounts[i].account, rankedAccounts[i].account.maxCacheSize - newSize);
        return -decreaseBy;
      } else if (sizeChange > 0) {
        decreaseBy -= this.resizeAccount(rankedAccounts[i].account, (int) (minSize/(1024*1024)));
      }
    }

    return -decreaseBy;
  }

  /**
   * Walks from the top-ranked account down, raising each to its cap while the whole change still
   * fits the budget. The first account that does not fit gets only the remainder, floored to whole
   * MB, and the positive total grown is returned; increasedBy accumulates as a negative number.
   * Example: with a 100 MB budget, a 40 MB account capped at 110 MB grows by 70 MB, then a 20 MB
   * account capped at 80 MB gets 30 MB more.
   */
  private long growAllocation(long growAllocatedSize, long maxAccountSize, RankedAccount[] rankedAccounts, int rankedAccountsLength, boolean skipFloor) {
    if (growAllocatedSize < 0) {
      return 0;
    }
    long increasedBy = 0;
    int i = 0;
    while (i < rankedAccountsLength) {
      // With skipFloor, an account may reach maxAccountSize even if its suggested size is smaller.
      long maxSize = skipFloor?
          Math.max(rankedAccounts[i].suggestedSize, maxAccountSize) :
          rankedAccounts[i].suggestedSize;
      long sizeChange = maxSize - rankedAccounts[i].account.maxCacheSize * 1024L * 1024;
      if (-increasedBy + sizeChange < growAllocatedSize) {
        if (sizeChange > 0) {
          increasedBy -= this.resizeAccount(rankedAccounts[i].account, (int) Math.floor(maxSize / (1024.0 * 1024.0)));
        }
      } else {
        int newSize = (int) Math.floor((growAllocatedSize + increasedBy) / (1024.0 * 1024.0));
          newSize = rankedAccounts[i].account.maxCacheSize + newSize;
          increasedBy -= this.resizeAccount(rankedAccounts[i].account, newSize);
          return -increasedBy;
      }
      i++;
    }

    return -increasedBy;
  }

  private static String toHttpUrl(String domainString) {
    return "http://" + domainString + "/";
  }

  /**
   * Accounts enabled or created by addNewAccounts in the current run.
   */
  private int addedCount = 0;

  /**
   * Goes through domains in order, skipping stale ones and those that already have a ranked
   * account, and gives each new one size bytes until another would exceed allocationSize; e.g. 250
   * MB with size 100 MB adds two. An existing account for the URL is enabled and resized;
   * otherwise one is created only when allowCreation is set. The full size is counted for each
   * added account.
   */
  private long addNewAccounts(long allocationSize, List<CacheEntryInfo> domains, long size,
      Map<String, Integer> mapAccount2Index, long freshnessCutOff, boolean allowCreation) {
    long total = 0;
    for (int i = 0; i < domains.size(); i++) {
      if (domains.get(i).updateDate > freshnessCutOff) {
        String domainString = toHttpUrl(domains.get(i).domain);
        if (!mapAccount2Index.containsKey(domainString)) {
          if (total + size > allocationSize) {
            break;
          }
          try {
            List<Account2> accounts = accountStore.getAccountsForUrl(domainString);
            if (accounts.size() > 0) {
              Account2 account = accounts.get(0);

              LOG.info("Enabling account: {}", account.url);

              account.setEnabled(true);
              resizeAccount(account, (int) (size / (1024 * 1024)));
              this.accountStore.addAccount(account);
              total += size;
              addedCount++;
            } else if (allowCreation) {
              LOG.info("Creating account: {}", domains.get(i).domain);
              AccountHelper.createAccount(domainString, accountStore);
              total += size;
              addedCount++;
            }
          } catch (MalformedURLException mFE) {
            // skip domains that do not form a valid URL
          }
        }
      }

    }
    return total;
  }

  /**
   * Returns the change in bytes, 0 when the size is unchanged; e.g. 100 MB to 70 MB gives
   * -31,457,280. The limit is read back after setCacheSizeLimit, which also receives the
   * configured maximum, so the delta reflects the limit actually stored.
   */
  private long resizeAccount(Account2 account, int size) {
    int oldSize = account.maxCacheSize;
    if (oldSize != size) {
      account.setCacheSizeLimit(size, this.config.getMaxSize());
      size = account.maxCacheSize;
      accountStore.addAccount(account);
      LOG.info("Account {} CacheMax from {} to {}", account.url, oldSize, size);
      if (!this.optimumEnabled) {
        long accountMaxSizeBytes = size * 1024L * 1024L;
        if (account.cacheSize > accountMaxSizeBytes) {
          account.cacheSize = accountMaxSizeBytes;
        }
      }
      if (this.optimumEnabled) {
        // Cached data over the new limit is trimmed through the allocator.
        if (account.cacheSize > size * 1024L * 1024L) {
          this.accountAllocator.applyLimit(this.context, account.accountId, new HashSet<FileKey>());
        }
      }
    }

    return (size - oldSize) * 1024L * 1024;
  }


  /**
   * Per-run record holding the score used for ordering, the suggested limit with headroom and the
   * bytes served from cache.
   */
  static final class RankedAccount implements Comparable {
    Float ratio;
    Account2 account;
    long suggestedSize;
    long bytesSaved;

    private RankedAccount() {
    }

    /**
     * Compares the other ratio to this one, so higher scores sort first.
     */
    @Override
    public final int compareTo(Object other) {
      return ((RankedAccount) other).ratio.compareTo(this.ratio);
    }

    @Override
    public final String toString() {
      return String.format("%s cache_max=%d | bytes_save=%d / account_size=%d = ratio=%.4f",
          this.account.url, this.account.maxCacheSize,
          this.bytesSaved, this.account.cacheSize,
          this.ratio);
    }
  }


}
