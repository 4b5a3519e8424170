/*
 * Tracks how many cache bytes each account uses and keeps that total near the account's configured
 * limit, handing all heavy work to the subclass's submitTask. hasAny compares each account's
 * database row count with its on-disk response header count, then either rebuilds the account's
 * rows by walking its directory or reloads the stored total. applyLimit adds the size change of
 * newly reported files and evicts database-listed keys once the total passes a trip threshold;
 * assignDomain and purgeAccountCache delete matching or all files. Every task shares the
 * accountSizes map and the single CacheUsageManager, and most database uses are bracketed by
 * openDataSource and a finally call to assertConfigured. When the optional startSignal and
 * doneSignal barriers are set, the tasks queued by hasAny, assignDomain and applyLimit wait on
 * them before and after their work.
 */
package com.velledex.cache4;

import com.velledex.accountstore.AccountManager;
import com.velledex.device.ResponseHeaderFilter;
import com.velledex.n.sql.FileKey;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.account.Account2;
import com.velledex.common.cache2.AccountDataFile;
import com.velledex.common.cache2.CacheDataFile;
import com.velledex.common.cache2.CacheDefaults;
import com.velledex.common.cache2.CacheDirectory;
import com.velledex.common.cache2.CacheMapFile;
import com.velledex.common.storage.base.StorageException;
import com.velledex.common.db.query.CursorFilter;
import com.velledex.common.db.query.Database;
import com.velledex.common.db.query.RowCursor;
import com.velledex.common.cache3.SqlStore;
import com.velledex.common.cachestats.AccountCursor;
import com.velledex.common.cachestats.AccountFileCacheUsageRow;
import com.velledex.core.FileHelper;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.transfer.FileLister;
import com.velledex.q.transfer.ReaderFactory;
import com.velledex.core.Diagnostics;
import org.apache.commons.lang3.StringEscapeUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.slf4j.Logger;

/**
 * Subclasses supply the task queue, so when and on which thread the queued work runs depends on
 * the subclass.
 */
public abstract class BaseCacheUsage
   implements CacheAllocator
{
   /**
    * Passed to every FileLister and purge helper, so all directory walks here go through the same
    * reader.
    */
   protected final ReaderFactory fileWalker;

   static final Logger log = LoggerFactory2.INSTANCE.getLogger(BaseCacheUsage.class.getName());

   /**
    * A file whose name ends with one of these suffixes counts as a header or map file; any other
    * name counts as data in isDataFile. The match is case-sensitive and includes the dot.
    */
   private static final String[] excludedSuffixes = {
      ".responseheaders",
      ".bdy",
      ".hdr",
      ".requestheaders",
      ".reqhdr",
      ".responsemapfile",
   };

   /**
    * Holds one byte total per account UID. A missing entry makes sizeOf return -1. Tasks write
    * this map and caller threads read it, so every access goes through a synchronized wrapper.
    */
   final Map<Integer, Long> accountSizes = Collections.synchronizedMap(new HashMap<Integer, Long>());
   /**
    * The one database gateway shared by every task; its dataSource is set once in the constructor.
    */
   final CacheUsageManager usageSource = new CacheUsageManager();
   /**
    * Both barriers stay null unless assigned from within the package. When set, each barrier-aware
    * task blocks on startSignal before its work and on doneSignal after it, so whoever owns the
    * barriers can release and join a batch of tasks together. An interrupt or a broken barrier is
    * only logged, and the task carries on.
    */
   CyclicBarrier startSignal      = null;
   CyclicBarrier doneSignal    = null;

   /**
    * Several database paths below throw IllegalStateException when the data source given here is
    * null.
    */
   public BaseCacheUsage(ReaderFactory walker, SqlStore dataSource)
   {
      this.fileWalker = walker;
      this.usageSource.dataSource = dataSource;
   }

   /**
    * Logs only when usage crosses the threshold upward between two readings, so repeated calls
    * above it stay quiet. Example: maxCacheSize 100 gives a limit of 104,857,600 bytes. A warn
    * percent of 80 puts the threshold at 83,886,080, so prev 80,000,000 with cur 90,000,000 logs
    * once. A warn percent of 100 or more turns the check off.
    */
   static void warnIfNearLimit(final Account2 account,
                               final long prevUsage,
                               final long curUsage)
   {
      // maxCacheSize is in megabytes. The long factors keep the product, and the later warnPct
      // multiplication, in long arithmetic.
      final long maxCacheLimit = account.maxCacheSize * 1024L * 1024L;
      final int warnPct = MoboConfigInstance.get().getGlobal().getCacheWarnPercent();
      if (warnPct < 100)
      {
         final long warnBytes = (warnPct * maxCacheLimit) / 100;
         if ((prevUsage < warnBytes) && (curUsage > warnBytes))
            log.warn("Cache size nearing limit: acct=" + account + " cacheSize=" + curUsage +
                     " limit=" + maxCacheLimit);
      }
   }


   // main entry point for checking cache size used by one or more accounts
   @Override
   public final synchronized boolean hasAny(final Account2[] accounts,
                      boolean force)
   {
      // Without force, the stored last-check time is compared with the configured interval, and
      // inside the interval the call returns false at once. If reading or writing that time
      // throws, a warning is logged and the full check runs anyway. Being synchronized, this never
      // overlaps flush or another hasAny on this object, but the tasks it queues may still be
      // running when it returns.
      if (! force)
      {
         // unless forced, the check runs at most once per configured interval
         try
         {
            final long now = System.currentTimeMillis();
            // The value from getTotalSize is used here as the epoch-millisecond time of the last
            // consistency check.
            final long lastCheck = usageSource.getTotalSize();
            // Example: with an interval of 3,600,000 ms and now at 10,000,000, a last check
            // earlier than 6,400,000 starts a new check. That check stores now as the new
            // last-check time before any account is examined.
            if (lastCheck < (now - MoboConfigInstance.get().getGlobal().
                             getCacheUsageConsistencyCheckIntervalMS()))
            {
               if (log.isDebugEnabled())
                  log.debug("Performing BaseCacheUsage consistency check, last check time=" + lastCheck + " now=" + now);
               final CacheUsageManager manager = usageSource;
               // This exception is caught by the handler below, so a missing data source is only
               // logged and the accounts are still checked.
               if (manager.dataSource == null)
                  throw new IllegalStateException("CacheUsageDataSource not configured");
               try
               {
                  manager.openDataSource();
                  manager.dataSource.setLastConsistencyCheckTime(now);
               }
               finally
               {
                  manager.assertConfigured();
               }
            }
            else
            {
               if (log.isDebugEnabled())
                  log.debug("Skipping BaseCacheUsage consistency check, last check time=" + usageSource.getTotalSize() + " now=" + now);
               return false;
            }
         }
         catch (Exception e)
         {
            log.warn("Error checking DB for last BaseCacheUsage consistency check time", e);
         }
      }

      boolean didCheck = false; // true if any account analysis was scheduled

      for (final Account2 account: accounts)
      {
         // make sure the db row count matches the on-disk file count
         final int[] dbCount = {0};
         try
         {
            // If the count can't be read, dbCount stays 0, so any account with header files on
            // disk falls into the rebuild branch.
            dbCount[0] = usageSource.getUsage(account.accountId);
         }
         catch (final SQLException e)
         {
            log.error("Unable to get file count for account=" + account + ", rebuilding sorted list", e);
         }

         // One-element arrays let the anonymous filter and the queued task read and update these
         // counts, since captured locals must be effectively final.
         final int[]disk = new int[1];
         final int acctUid = account.accountId;
         log.error("getDiskFileCount acctUid=" + acctUid + " entered:" + Diagnostics.snapshot());
         final File acctDir = new File(CacheDirectory.getAccountDirectoryPath(acctUid));
         final int[] headerCount = {0};
         new FileLister(acctDir, fileWalker).listFiles(new FilenameFilter() {
             @Override
             public final boolean accept(File dir, String name)
             {
                // only counts response header files, nothing is collected
                if (isResponseHeadersName(name))
                   headerCount[0]++;
                return false;
             }});
         log.error("getDiskFileCount acctUid=" + acctUid + " count=" + headerCount[0] + " exited:" + Diagnostics.snapshot());
         disk[0] = headerCount[0];

         if (log.isDebugEnabled())
            log.debug("Account: " + account + " db filecount=" + dbCount[0] + " disk filecount=" + disk[0]);

         // Example: db 5 with disk 3 rebuilds, and first deletes the account's rows because the
         // database holds more. Db 3 with disk 5 rebuilds without deleting. Disk 0 always takes
         // the reload branch, whatever the database holds.
         if ((disk[0] > 0) && ((dbCount[0] == 0) || (dbCount[0] != disk[0])))
         {
            // rebuild recently accessed file list for this account
            didCheck = true;
            submitTask(new Runnable() {
                @Override
                public final void run()
                {
                  if (startSignal != null)
                  {
                     try
                     {
                        startSignal.await();
                     }
                     catch (final InterruptedException e)
                     {
                        log.warn("startSignal interrupted",  e);
                     }
                     catch (final BrokenBarrierException e)
                     {
                        log.warn("startSignal BrokenBarrier",  e);
                     }
                  }

                  try
                  {
                      // The rows are removed only when the database count exceeds the disk count;
                      // otherwise the walk below calls saveUsage over the existing rows.
                      if (dbCount[0] > disk[0])
                      {
                         if (usageSource.dataSource == null)
                            throw new IllegalStateException("CacheUsageDataSource not configured");
                         try
                         {
                            usageSource.openDataSource();
                            usageSource.dataSource.deleteAccountFiles(account.accountId);
                         }
                         finally
                         {
                            usageSource.assertConfigured();
                         }
                      }
                      if (log.isDebugEnabled())
                         log.debug("Analyzing cache usage: " + account);
                      // The walk both totals the data file bytes and saves usage rows, and its
                      // result replaces whatever size was held for the account.
                      final long acctSize = analyzeAccountDir(account, new File(CacheDirectory.getAccountDirectory(account)));
                      accountSizes.put(account.accountId, Long.valueOf(acctSize));
                      if (log.isDebugEnabled())
                         log.debug("Cache usage: " + account + " bytes=" + acctSize);
                      // Reads back the value just stored. Because prev is passed as 0, any rebuilt
                      // total above the warning threshold logs a warning.
                      final Long currentSize = accountSizes.get(account.accountId);
                      warnIfNearLimit(account, 0, (currentSize == null) ? 0 : currentSize);
                   }
                   catch (final Throwable t)
                   {
                      // Every failure, including errors, is only logged, so the task still reaches
                      // doneSignal and no other barrier party is left waiting.
                      log.error("Error analyzing cache usage for account " + account, t);
                   }

                  if (doneSignal != null)
                  {
                     try
                     {
                        doneSignal.await();
                     }
                     catch (final InterruptedException e)
                     {
                        log.warn("doneSignal interrupted",  e);
                     }
                     catch (final BrokenBarrierException e)
                     {
                        log.warn("doneSignal BrokenBarrier",  e);
                     }
                  }

                }});
         }
         else
         {
            // counts match, so reload the stored usage size for this account
            accountSizes.remove(account.accountId);
            // Since the entry was removed just above, sizeOf returns -1 for this account until
            // this task stores the database total.
            submitTask(new Runnable() {
                @Override
                public final void run()
                {
                  if (startSignal != null)
                  {
                     try
                     {
                        startSignal.await();
                     }
                     catch (final InterruptedException e)
                     {
                        log.warn("startSignal interrupted",  e);
                     }
                     catch (final BrokenBarrierException e)
                     {
                        log.warn("startSignal BrokenBarrier",  e);
                     }
                  }

                  try
                  {
                      // If getUsageSize throws, nothing is stored, and sizeOf keeps returning -1
                      // for the account.
                      accountSizes.put(account.accountId, usageSource.getUsageSize(account.accountId));
                   }
                   catch (final Throwable t)
                   {
                      log.error("Error getting cache usage for account " + account, t);
                   }

                  if (doneSignal != null)
                  {
                     try
                     {
                        doneSignal.await();
                     }
                     catch (final InterruptedException e)
                     {
                        log.warn("doneSignal interrupted",  e);
                     }
                     catch (final BrokenBarrierException e)
                     {
                        log.warn("doneSignal BrokenBarrier",  e);
                     }
                  }

                }});
         }
      }
      // True only if at least one account was sent to a rebuild; reload-only runs and throttled
      // calls return false.
      return didCheck;
  }


   // ************* cache purge support *****************

  @Override
  public final int count()
   {
     // Counts the accounts that currently have a stored size, not files or bytes.
     return accountSizes.size();
  }

   @Override
   public final CacheUsageManager getAccount()
   {
     return usageSource;
   }

   @Override
   public final long sizeOf(final Account2 acct)
   {
      // Returns the latest total written by any task. A missing entry, for example during a reload
      // in hasAny or after a failed lookup, gives -1.
      final Long size = accountSizes.get(acct.accountId);
      if (size == null)
         return -1L;
      return size;
   }

   /**
    * Sum of the counts returned by the two purge helpers; an IllegalAccessException from either
    * passes to the caller.
    */
   final int deleteCacheFiles(final int acctUid) throws IllegalAccessException
   {
      return ( CacheDirectory.purgeAccountDirectory(acctUid, fileWalker) +
               AccountDataFile.purgeAccount(acctUid, fileWalker) );
   }

   @Override
   public final int purgeAccountCache(final Account2 acct, final boolean wait)
   {
      if (log.isDebugEnabled())
         log.debug("PurgeCache: acct=" + acct);

      // -1 marks a purge that hasn't finished. The task always replaces it with a value of at
      // least 0, even when deletion fails, and that is what ends the wait loop below. Without
      // wait, the caller can receive -1 if the task hasn't run yet.
      final Integer[] result = new Integer[] {-1};

      final Runnable purgeTask = new Runnable() {
          @Override
       public final void run()
         {
            // Inside the anonymous class this is the Runnable itself, the same object the caller
            // locks as purgeTask, so the notify below wakes that waiter.
            synchronized(this)
            {
               try
               {
                  result[0] = deleteCacheFiles(acct.accountId);
                  // After deletion the directory is walked again, so the stored size and usage
                  // rows reflect whatever files remain.
                  final long acctSize = analyzeAccountDir(acct, new File(CacheDirectory.getAccountDirectory(acct)));
                  accountSizes.put(acct.accountId, Long.valueOf(acctSize));
                  if (log.isDebugEnabled())
                     log.debug("Cache usage: " + acct + " bytes=" + acctSize);
               }
               catch (final IllegalAccessException e)
               {
                  log.error("Error purging cache", e);
               }
               finally
               {
                  if (result[0] < 0)
                     result[0] = 0;
                  this.notify();
               }
            }
         }};
      submitTask(purgeTask);
      if (wait)
      {
          try
          {
             synchronized(purgeTask)
             {
                // The loop guards against spurious wakeups. It also covers a task that finished
                // before the lock was taken, since result is then already non-negative and no wait
                // happens.
                while (result[0] < 0)
               purgeTask.wait();
             }
          }
          catch (final InterruptedException e)
          {
             // An interrupt ends the wait and returns the current result, which may still be -1.
             log.error("Interrupted waiting for cache purge: " + acct);
          }
      }
      return result[0];
   }

   /**
    * Maps each file to its FileHelper stem; a null list yields an empty list rather than null.
    */
   private static List<String> toNames(final List<File> l)
   {
      final List<String> r = new LinkedList<String>();
      if (l != null)
      {
         for (final File f: l)
            r.add(((FileHelper.getFileStem(f))));
      }
      return r;
   }

   /**
    * Queues a task that deletes every cache entry whose response header file is accepted by
    * ResponseHeaderFilter for the domain. It then subtracts the freed data bytes from the
    * account's size and removes the usage rows for those keys. A null domain or account skips the
    * work, though the barriers are still awaited.
    */
   @Override
   public final void assignDomain(final Account2 acct, final String domain)
   {
      submitTask(new Runnable() {
            @Override
	    public final void run()
            {
               if (startSignal != null)
               {
                  try
                  {
                     startSignal.await();
                  }
                  catch (final InterruptedException e)
                  {
                     log.warn("startSignal interrupted",  e);
                  }
                  catch (final BrokenBarrierException e)
                  {
                     log.warn("startSignal BrokenBarrier",  e);
                  }
               }
               if ((domain != null) && (acct != null))
               {
                  try
                  {
                     // cycle through all response header files and delete any
                     // that match the domain criteria
                     final File acctPath = new File(CacheDirectory.getAccountDirectory(acct));
                     // A missing size counts as 0 here.
                     final Long oldSize = accountSizes.get(acct.accountId);
                     final long oldSize2 = (oldSize == null) ? 0 : oldSize.longValue();
                     final List<String> files = new LinkedList<String>();

                     // First pass: collects the header files that the domain filter accepts.
                     final List<File> respHeaderFiles = new FileLister(acctPath, fileWalker).
                        listFiles(new ResponseHeaderFilter(domain, acctPath, fileWalker));
                     final List<String> responseHeaderNames = toNames(respHeaderFiles);
                     long newSize2 = oldSize2;
                     if (respHeaderFiles.size() > 0)
                     {
                        assert(acct != null);

                        final Map<String, List<File>> headerMap = new HashMap<String, List<File>>();
                        if (acct != null)
                        {
                           // Second pass: groups each file in the directory by base name whenever
                           // that name is among the matching header names, so each key maps to its
                           // own files. The filter returns false, so this pass only fills
                           // headerMap.
                           new FileLister(acctPath, fileWalker).listFiles(new FileFilter() {
                              @Override
                              public final boolean accept(File pathname)
                              {
                                 if (pathname.isFile())
                                 {
                                    final String pn = FileHelper.getBaseName(pathname);
                                    if ((responseHeaderNames != null) &&
                                        responseHeaderNames.contains(pn))
                                    {
                                       List<File> l = headerMap.get(pn);
                                       if (l == null)
                                          l = new LinkedList<File>();
                                       l.add(pathname);
                                       try
                                       {
                                          final String suffix =
                                             FileHelper.getExtension(pathname.getName());
                                          // A responsemapfile names another file through its
                                          // reference; that file joins the key's group and is
                                          // deleted with it if it exists. A map file that throws
                                          // WrappedException is ignored, and only the files
                                          // already grouped are deleted.
                                          if (suffix.equalsIgnoreCase("responsemapfile"))
                                          {
                                             final CacheMapFile cmf = new CacheMapFile(pn, acctPath.toString());
                                             final File delFile = new File(acctPath, cmf.readReference());
                                             if (delFile.exists())
                                                l.add(delFile);
                                          }
                                       }
                                       catch (final WrappedException e) { /* squash */ }
                                       headerMap.put(pn, l);
                                    }
                                 }
                                 return false;
                              }});
                        }

	                for (final File rh: respHeaderFiles)
                        {
                           // delete each response header cache data file and the actual file in the cache
                           final String rhn = FileHelper.getFileStem(rh);
                           // files serves as the seen-set, so each key is deleted only once. It is
                           // also the key list whose database rows are removed afterwards, and a
                           // key is added even when deleteKeyFiles freed nothing.
                           if (! files.contains(rhn))
                           {
                              // headerMap.get may return null, and then nothing is deleted. Only
                              // data bytes come back, which matches how analyzeAccountDir counts
                              // size.
                              final long delBytes = deleteKeyFiles(rhn, headerMap.get(rhn));
                              if (delBytes > 0)
                                 newSize2 -= delBytes;
                              files.add(rhn);
                           }
                        }
                        // The size is written back only when some bytes were actually freed.
                        if (newSize2 != oldSize2)
                        {
                           accountSizes.put(acct.accountId, Long.valueOf(newSize2));
                           log.warn("Purged acct" + acct.accountId + " files matching pattern" + domain +
                                    " prev=" + oldSize2 + " new=" + newSize2);
                        }
                     }

                     // delete db entries for the deleted keys
		     usageSource.deleteUsages(acct.accountId, files);
                  }
                  catch (final Exception e)
                  {
                     log.error("Error flushing cache with pattern" + domain, e);
                  }
               }

               if (doneSignal != null)
               {
                  try
                  {
                     doneSignal.await();
                  }
                  catch (final InterruptedException e)
                  {
                     log.warn("doneSignal interrupted",  e);
                  }
                  catch (final BrokenBarrierException e)
                  {
                     log.warn("doneSignal BrokenBarrier",  e);
                  }
               }
            }
         });
   }

   /**
    * Synchronized like hasAny, so drainQueue never runs alongside a consistency check on this
    * object.
    */
   @Override
   public final synchronized void flush()
   {
      drainQueue();
   }


   /**
    * Looks up the account on the calling thread, then queues the accounting: add the size change
    * of the reported files, save their rows, and evict if the new total passes the trip threshold.
    * If the lookup throws either caught exception, nothing is queued and the files are not
    * recorded.
    */
   @Override
   public final void applyLimit(final AccountManager manager, final int acctUid, final Set<FileKey> files)
   {
      if (log.isDebugEnabled())
         log.debug("Cache usage: acct=" + acctUid + " files=" + files);

      try
      {
         final Account2 account = manager.getByUid(acctUid);
         submitTask(new Runnable() {
             @Override
	    public final void run()
            {
               if (startSignal != null)
               {
                  try
                  {
                     startSignal.await();
                  }
                  catch (final InterruptedException e)
                  {
                     log.warn("startSignal interrupted",  e);
                  }
                  catch (final BrokenBarrierException e)
                  {
                     log.warn("startSignal BrokenBarrier",  e);
                  }
               }
               try
               {
                  final File acctPath = new File(CacheDirectory.getAccountDirectory(account));

                  // An account with no stored size starts from 0, so its first report's growth
                  // becomes the whole total.
                  final Long oldSize = accountSizes.get(account.accountId);
                  final long oldSize2 = (oldSize == null) ? 0 : oldSize.longValue();
                  final long newBytes = computeNewBytes(account, files);
                  final long newSize = newBytes + oldSize2;

                  // record the new file accesses prior to testing for overage
                  accountSizes.put(account.accountId, Long.valueOf(newSize));
                  // Rows are saved before eviction, so the files just reported are already among
                  // the rows evictToLimit can query.
                  updateRecords(account.accountId, files);

                  final long maxCacheLimit = account.maxCacheSize * 1024L * 1024L;
                  // Example: maxCacheSize 100 gives a limit of 104,857,600 bytes and a trip
                  // threshold 5% above it of 110,100,480. The eviction target is then 99,090,432,
                  // about 94.5% of the limit.
                  final long tripThreshold = maxCacheLimit + (maxCacheLimit / 20);
                  if (log.isDebugEnabled())
                     log.debug("Cache update: max=" + tripThreshold + " acct=" + account +
                                 " newBytes=" + newBytes + " newTotal=" + newSize + " path=" + acctPath);
                  if (newSize >= tripThreshold)
                  {
                     // provide a little hysteresis by preventing us from hovering around the
                     // cache limit. Always go at least 10% below the target
                     final long actualCacheLimit = tripThreshold - (tripThreshold / 10);

                     // holder for the size, updated while entries are evicted
                     final long[] updatedAccountSize = new long[] {newSize};

                     // newSize is passed as the starting size, so evictToLimit writes the map only
                     // when eviction changed the total.
                     final List<String> delFiles = evictToLimit(account, updatedAccountSize, actualCacheLimit, newSize);

                     // remove the db entries of the evicted keys
                     if (! delFiles.isEmpty())
                        usageSource.deleteUsages(account.accountId, delFiles);

                     log.warn("Cache update: updatedAccountSize=" + updatedAccountSize[0] + " maxCacheLimit=" + actualCacheLimit);
                  }
                  else
                     warnIfNearLimit(account, (oldSize == null) ? 0 : oldSize, newSize);
               }
               catch (final Exception e)
               {
                  log.error("Error updating BaseCacheUsage", e);
               }

               if (doneSignal != null)
               {
                  try
                  {
                     doneSignal.await();
                  }
                  catch (final InterruptedException e)
                  {
                     log.warn("doneSignal interrupted",  e);
                  }
                  catch (final BrokenBarrierException e)
                  {
                     log.warn("doneSignal BrokenBarrier",  e);
                  }
               }
           }
         });
      }
      catch (final WrappedException e)
      {
         log.warn("BaseCacheUsage.updateCacheUsage", e);
      }
      catch (final StorageException e)
      {
         log.warn("BaseCacheUsage.updateCacheUsage", e);
      }
  }

   /**
    * Walks one directory and recurses into subdirectories, returning the total bytes of its data
    * files. Along the way it saves a usage row, keyed by header base name, for each data file that
    * has a sibling header and for each header file. The current account is recorded in the
    * database during the walk and cleared in the finally block, so a run that dies mid-walk leaves
    * a mark that the next root-level call detects.
    */
   private long analyzeAccountDir(final Account2 account, final File path)
   {
      log.warn("Analyze acct: " + account);
      try
      {
         // A non-null value means an earlier analysis did not reach clearAnalyzingAccount, so that
         // account's files are assumed to be inconsistent and are removed. Only the call for the
         // account directory itself checks this, since nested calls see the outer call's mark.
         final Integer purgeAcct = usageSource.getCount();
         if ((purgeAcct != null) && path.equals(new File(CacheDirectory.getAccountDirectory(account))))
         {
            log.warn("Previously analyzing " + purgeAcct + ", unable to complete. Purging account");
            // The mark is cleared before deleting. The account purged is the one recorded, which
            // may differ from the account now being analyzed.
            usageSource.clearUsage();
            try
            {
               deleteCacheFiles(purgeAcct);
               log.warn("Purged acct " + purgeAcct);
            }
            catch (final IllegalAccessException e)
            {
               log.error("Error deleting cache directory", e);
            }
         }
      }
      catch (final SQLException e)
      {
         log.warn("Error getting account being analyzed", e);
      }

      // One-element array so the anonymous filter can add to the total across entries and nested
      // calls.
      final long[] total = {0};
      try 
      {
         try
         {
            usageSource.openDataSource();
            if (usageSource.dataSource == null)
               throw new IllegalStateException("CacheUsageDataSource not configured");
            try
            {
               usageSource.openDataSource();
               // Nested calls set the mark again, and each nested call's finally clears it. So
               // once the first subdirectory returns, the mark is gone for the rest of the outer
               // walk.
               usageSource.dataSource.setCurrentAccountAnalyze(Integer.valueOf(account.accountId));
            }
            finally
            {
               usageSource.assertConfigured();
            }
         }
         catch (final SQLException e)
         {
            log.warn("Error setting current analyzing account", e);
         }

         // The age and boolean arguments pass straight to FileLister. The filter returns false for
         // every entry, so the walk is used only for its effects on total and the database.
         new FileLister(path, fileWalker,
             Long.valueOf(MoboConfigInstance.get().getGlobal().getCacheUsageMaxLastAccessTimeAgeSeconds()),
	     true).listFiles(new FileFilter() {
             @Override
	      public final boolean accept (File pathname)
           {
	           if (pathname.isDirectory())
	           {
	               total[0] += analyzeAccountDir(account, pathname);
	           }
	           else if (isDataFile(pathname))
	           {
	               // A data file's bytes count toward the total whether or not a header exists. A
	               // row is saved only when the header exists, and it carries the data size and
	               // the header's modified time.
	               final long fileSize = pathname.length();
	               total[0] += fileSize;
	
	               final File rh = getResponseHeadersFile(pathname);
	               if (rh.exists())
	               {
	                  try
	                  {
	                     usageSource.saveUsage(account.accountId, new FileKey(FileHelper.getBaseName(rh), fileSize,rh.lastModified()));
	                  }
	                  catch (final SQLException e)
	                  {
	                     log.error("Error creating entry, acct=" + account + " file=" + FileHelper.getBaseName(pathname), e);
	                  }
	               }
	           }
	           else if (isResponseHeadersName(pathname.getName()))
	           {
	               try
	               {
	                  // A header-only row has a null size. If that key is later reported with a
	                  // size, computeNewBytes counts the full reported size, because the stored
	                  // size is null.
	                  usageSource.saveUsage(account.accountId, new FileKey(FileHelper.getBaseName(pathname), null, pathname.lastModified()));
	               }
	               catch (final SQLException e)
	               {
	                  log.error("Error creating entry, acct=" + account + " file=" + FileHelper.getBaseName(pathname), e);
	               }
	           }
	           return false;
	         }
	     });
      }
      finally
      {
         clearAnalyzingAccount();
      }
      log.warn("Done analyze acct: " + account);

      return total[0];
   }

   /**
    * Builds the header path beside the given file from its base name plus .responseheaders; a file
    * with no parent yields a relative path.
    */
   protected static File getResponseHeadersFile(final File path)
   {
      final String name = FileHelper.getBaseName(path) + ".responseheaders";
      final String parent = path.getParent();
      if (parent != null)
        return new File(parent, name);
      return new File(name);
   }

   /**
    * Matches the extension without its dot, ignoring case. A name for which FileHelper throws
    * WrappedException is not a header.
    */
   static boolean isResponseHeadersName(final String name)
   {
      try
      {
         return (FileHelper.getExtension(name).equalsIgnoreCase("responseheaders"));
      }
      catch (final WrappedException e)
      {
         return false;
      }
   }

   // evict entries until we're below the limit or until we
   // hit the retry max count (in case the limit is extremely low and
   // we just can't get below it)
   final List<String> evictToLimit(final Account2 account,
		                   final long[] updatedAccountSize,
                                   final long actualCacheLimit,
                                   final long oldSize)
   {
      // Each pass asks the database for the account's rows and evicts row by row through the
      // filter, lowering updatedAccountSize by the data bytes freed; rows come in whatever order
      // queryFiles supplies. Usage rows for evicted keys are not removed here; the caller removes
      // them using the returned key list.
      final File acctPath = new File(CacheDirectory.getAccountDirectory(account));
      final List<String> delFiles = new LinkedList<String>();

      try
      {
          int retry = 0;
          final int maxTries = 3;
          // Example: at 120,000,000 bytes with a target of 99,090,432, rows are evicted until the
          // size falls under the target. If three passes can't reach it, the loop stops with the
          // size still above the target.
          while ((retry < maxTries) && (updatedAccountSize[0] > actualCacheLimit))
            {
              final CursorFilter filter = new CursorFilter() {
                  @Override
		 public final boolean accept (final Database db, final RowCursor row) throws SQLException
                 {
                    final AccountCursor cursor = new AccountCursor(row);
                    final AccountFileCacheUsageRow au = new AccountFileCacheUsageRow();
                    au.rowId = cursor.cursor.getLong("id");
                    au.acctUid = cursor.cursor.getLong("acct_uid");
                    au.lookupKey = cursor.cursor.getString("lookup_key");
                    au.fileSize = cursor.cursor.getLong("file_size");
                    au.fileTimestamp = cursor.cursor.getLong("file_timestamp");
                    // Once the size is under the target, the remaining rows are skipped. A row is
                    // still evicted when the size exactly equals the target.
                    if (updatedAccountSize[0] < actualCacheLimit)
                      return false;
                    // The key is recorded before its files are deleted, so it is returned even
                    // when nothing could be removed.
                    delFiles.add(au.lookupKey);

                    // delete the actual lookup key files
                    final CacheDataFile cdf = new CacheDataFile(acctPath.getPath(), au.lookupKey);
                    final String lookupKeyBaseName = FileHelper.getBaseName(cdf.file);
                    // This local list shadows the outer delFiles. It holds only the existing files
                    // of one key, at most one per known suffix.
                    final List<File> delFiles = new LinkedList<File>();
                    for (final String suffix: CacheDefaults.knownNames)
                    {
                       final File delFile = new File(cdf.name, CacheDataFile.appendExtension(lookupKeyBaseName, suffix));
                       if (delFile.exists())
                          delFiles.add(delFile);
                    }
                    // If a header or map file can't be deleted, 0 comes back and the size is
                    // unchanged for this key.
                    final long deletedBytes = deleteKeyFiles(au.lookupKey, delFiles);
                    updatedAccountSize[0] -= deletedBytes;

                    return true;
                 }
              };
              if (usageSource.dataSource == null)
                 throw new IllegalStateException("CacheUsageDataSource not configured");
              try
              {
                 usageSource.openDataSource();
                 usageSource.dataSource.queryFiles(account.accountId, filter);
              }
              finally
              {
                 usageSource.assertConfigured();
              }
              retry++;
            }
      }
      catch (final Exception e)
      {
         // A database or configuration error ends all passes. Keys and bytes already handled are
         // still returned and written back.
         log.error("DB error deleting keys for account " + account, e);
      }

      // Compared with the caller's starting size, so the map is touched only when something was
      // freed.
      if (updatedAccountSize[0] != oldSize)
      {
         accountSizes.put(account.accountId, updatedAccountSize[0]);
         log.warn("Cache cleanup: prev=" + oldSize + " new=" + updatedAccountSize[0] + " max=" + actualCacheLimit);
      }

      log.warn("Cache update: updatedAccountSize=" + updatedAccountSize[0] + " maxCacheLimit=" + actualCacheLimit);

      return delFiles;
   }

   /**
    * Returns the net growth of the reported files against their stored sizes. Example: a 500-byte
    * file stored as 300 adds 200, and one stored as 800 adds -300. One with no row, with a row
    * lacking a size, or whose lookup fails adds the full 500. Files reported without a size add
    * nothing, and a failure to open the database gives 0.
    */
   private long computeNewBytes(final Account2 account, final Set<FileKey> files)
   {
      long newBytes = 0;

      try 
      {
         try
         {
            usageSource.openDataSource();
            for (final FileKey f: files)
            {
               if (f.size == null)
                  continue;

               FileKey dbEntry = null;
               try
               {
        	  dbEntry = usageSource.findEntry(account.accountId, f.fileKey);
               }
               catch (final SQLException sqle)
               {
                  log.error("Error looking up file " + f.fileKey + " for account " + account, sqle);
               }
               if ((dbEntry != null) && (dbEntry.size != null))
                  newBytes += f.size - dbEntry.size;
               else
                  newBytes += f.size;
            }
         }
         catch (final SQLException e)
         {
            log.error("Error opening database", e);
         }
      }
      finally 
      {
         usageSource.assertConfigured();
      }

      return newBytes;
   }

   /**
    * Deletes header and map files first and data files last, returning only the data bytes freed.
    * The first header or map file that won't delete ends the method with 0, leaving that key's
    * data file and any unreached files on disk. A null key or list also returns 0.
    */
   private static long deleteKeyFiles(final String keyName, final List<File> delFiles)
   {
      long bytesDeleted = 0;
      if ((keyName != null) && (delFiles != null))
      {
         final List<File> dataFiles = new ArrayList<File>();
         for (final File del: delFiles)
         {
            // delete all the header/map files first; if one of them can't be
            // deleted, the data file is left in place
            if (isDataFile(del))
            {
               // this should theoretically only ever have 1 entry in it
               assert(dataFiles.size() == 0);
               dataFiles.add(del);
            }
            else
            {
                if (del.delete())
                {
                   if (log.isDebugEnabled())
                      log.debug("Deleted file "+ StringEscapeUtils.escapeJava(del.toString()));
                }
                else
                {
                   log.error("Failure deleting " + StringEscapeUtils.escapeJava(del.toString()));
                   return 0;
                }
            }
         }

         for (final File df: dataFiles)
         {
            // The length is read before deletion, since a deleted file reports 0. A failed data
            // delete is logged and not counted.
            final long delSize = df.length();
            if (df.delete())
            {
               if (log.isDebugEnabled())
                  log.debug("Deleted file "+ StringEscapeUtils.escapeJava(df.toString()));
               bytesDeleted += delSize;
            }
            else
            {
               log.error("Failure deleting " + StringEscapeUtils.escapeJava(df.toString()));
            }
         }

      }
      return bytesDeleted;
   }

   /**
    * Directories and files with unlisted extensions also count as data; analyzeAccountDir tests
    * for directories first.
    */
   private static boolean isDataFile(final File file)
   {
      for (final String suffix: excludedSuffixes)
      {
         if (file.getName().endsWith(suffix))
            return false;
      }
      return true;
   }

   /**
    * Saves every reported key. A single failed save is logged and the rest continue, while a
    * failure to open the database skips them all.
    */
   private void updateRecords(final int acctUid, final Set<FileKey> files)
   {
       try
       {
          usageSource.openDataSource();
          for (final FileKey fk: files)
          {
             try
  	     {
                usageSource.saveUsage(acctUid, fk);
  	     }
  	     catch (final SQLException e)
  	     {
                log.error("Error updating record " + fk, e);
  	     }
          }
       }
       catch (final SQLException e)
       {
          log.error("Error opening database", e);
       }
       finally 
       {
           usageSource.assertConfigured();
       }
   }

   /**
    * Clears the mark through clearUsage, the same call analyzeAccountDir makes before a purge; a
    * failure here is only logged.
    */
   private void clearAnalyzingAccount()
   {
      try
      {
         usageSource.clearUsage();
      }
      catch (final SQLException e)
      {
         log.warn("Error clearing current analyzing account", e);
      }
      finally 
      {
         usageSource.assertConfigured();
      }
   }


   // runs the given task through the implementation's task queue
   protected abstract void submitTask(Runnable queueable);

   // called by flush() while holding this object's lock
   protected abstract void drainQueue();
}
