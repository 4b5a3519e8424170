/*
 * Receives batches of measurement series and sends each one to several destinations. addStats
 * turns each series into CSV lines on pendingLines. When a series' port is BASE_UID - 1, it goes
 * to the StatBucketAggregator and the account from getNonMobolizedAccount; otherwise it goes to
 * the recentStats list and the cache state of the account found for its port. Accounts touched in
 * a batch are collected in a map, and each is saved once at the end with updateObject.
 * resolveLogFile separately maps a file name to a location under the user directory's logs folder.
 */
package com.velledex.mmcclient;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.account.Account2;
import com.velledex.common.account.AccountHelper;
import com.velledex.common.logging.stats.AbstractStat;
import com.velledex.common.logging.stats.Application2;
import com.velledex.common.logging.stats.HandleStat;
import com.velledex.common.logging.stats.Measurement;
import com.velledex.common.logging.stats.MeasurementSeries;
import com.velledex.common.logging.stats.SessionStat;
import com.velledex.common.logging.stats.StatRecord;
import com.velledex.common.logging.stats.TimedStat;
import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.SpecialAccountIds;
import com.velledex.core.Diagnostics;
import com.velledex.core.LogFileWriter;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.paths.AppDirectory;

import java.io.File;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Takes stats, queues them as CSV log lines and saves the account stats.
 */
public class StatReporter {
    static final Logger LOG =
            LoggerFactory2.INSTANCE.getLogger(StatReporter.class.getName());

    /**
     * CSV lines appended by formatLogLines; a concurrent queue, so another thread can take lines
     * without holding this object's lock.
     */
    final Queue<String> pendingLines = new ConcurrentLinkedQueue<>();
    final LogFileWriter counter = new LogFileWriter();

    private final AccountManager accountSource;
    final StatBucketAggregator aggregator;
    /**
     * List supplied by the caller, newest series first; addStat locks on the list itself while
     * changing it.
     */
    final LinkedList<MeasurementSeries> recentStats;

    public StatReporter(AccountManager accountSource, StatBucketAggregator aggregator, LinkedList<MeasurementSeries> aggregates) {
        this.accountSource = accountSource;
        this.aggregator = aggregator;
        this.recentStats = aggregates;
    }

    /**
     * Adds stats for one or more accounts.
     *
     * @param stats The stats results.
     */
    public final synchronized void addStats(List<MeasurementSeries> stats) {

        // A null list fails here with NullPointerException before any work is done.
        LOG.debug("Adding stat result count: " + stats.size());
        // Maps account id to the one Account2 instance changed in this batch, so several series
        // for the same account accumulate on one object that is saved once.
        Map<Integer, Account2> updateAccounts = new HashMap<>();

        Account2 nonMobolizedAccount = null;
        // A WrappedException leaves the account null; every series with the special port is then
        // skipped for account and aggregate processing, though it still gets CSV lines.
        try {
            nonMobolizedAccount = accountSource.getNonMobolizedAccount();
        } catch (WrappedException e) {
            // ok
        }

        for (MeasurementSeries stat : stats) {
            // CSV lines are made for every series before any account lookup, so they appear even
            // when the account step fails.
            formatLogLines(stat);

            Integer uid = stat.stat.statRecord.port;
            // The port one below SpecialAccountIds.BASE_UID marks series for the special account;
            // only these go to the bucket aggregator, and they bypass recentStats.
            if (uid == SpecialAccountIds.BASE_UID - 1) {
                if (nonMobolizedAccount != null) {
                    Account2 account = updateAccounts.get(nonMobolizedAccount.accountId);
                    if (account == null) {
                        account = nonMobolizedAccount; // use default account if not found
                    }

                    account.getCacheState().addSeries(stat);

                    // save account update
                    updateAccounts.put(account.accountId, account);

                    traceStat(stat);
                    try {
                        // aggregate throws for unsupported stat classes, non-numeric size tags and
                        // failed validation. Catching here keeps one bad series from stopping the
                        // rest of the batch, although the account has already recorded it.
                        aggregator.aggregate(stat);
                    } catch (RuntimeException e) {
                        LOG.error("Error aggregating stat: uid=" + uid, e);
                    }
                }
            } else {
                // A series counts as legacy when its record version equals the SYNC application
                // name; legacy series reach recentStats only if the config enables sync stat
                // reporting.
                boolean isLegacy = stat.stat.statRecord.version.equals(Application2.SYNC.toString());
                if (!isLegacy || MoboConfigInstance.get().getGlobal().isReportSyncStats()) {
                    addStat(stat);
                }

                // A failed lookup throws WrappedException, which is logged and skips this series
                // for the account, even though it may already be in recentStats.
                try {
                    Account2 account = updateAccounts.get(uid);
                    if (account == null) {
                        account = AccountHelper.getAccountByUid(accountSource, uid);
                    }
                    // Legacy series go into the account's separate legacy cache state.
                    if (isLegacy) {
                        account.getCacheStateLegacy().addSeries(stat);
                    } else {
                        account.getCacheState().addSeries(stat);
                    }

                    // mark that it's updated
                    updateAccounts.put(account.accountId, account);
                } catch (WrappedException e) {
                    LOG.error("Account not found for stat: uid=" + stat.stat.statRecord.port +
                            " stat=" + stat.stat.getClass().getSimpleName());
                }
            }
        }

        // Any Throwable from one save is logged and the loop continues, so one failed account does
        // not block the others.
        for (Account2 account : updateAccounts.values()) {
            try {
                accountSource.updateObject(account);
            } catch (Throwable e) {
                LOG.error("Error updating account stats", e);
            }
        }

    }

    public final void addStat(MeasurementSeries stat) {
        // With account stat posting turned off in config, the series is neither traced nor kept.
        if (!MoboConfigInstance.get().getGlobal().isPostMmcAccountStats()) {
            return;
        }

        traceStat(stat);

        synchronized (recentStats) {
            // The list is trimmed from the tail before adding at the head. At size 1000 nothing is
            // removed and the size reaches 1001; from then on each add removes the oldest first,
            // so the list holds at most 1001 series.
            if (recentStats.size() > 1000) {
                recentStats.removeLast();
            }
            recentStats.addFirst(stat);
        }
    }

    private void formatLogLines(MeasurementSeries stats) {
        AbstractStat stat = stats.stat;
        // TimedStat series produce no CSV lines.
        if (stat instanceof TimedStat) {
            return; // skip sync stats
        }

        StatRecord samp = stat.statRecord;
        for (Measurement measurement : stats.measurements) {
            // One line per measurement, stamped with the current time rather than the
            // measurement's own times. Columns are: time, stat class, port, quoted url and host,
            // encrypted, cached, address, region, version, label, start, end and the quoted tag
            // map.
            String result = new Timestamp(System.currentTimeMillis()).toString();
            result += "," + stat.getClass().getSimpleName();
            result += "," + String.valueOf(samp.port);
            // url and host are escaped with Java string rules inside double quotes, so embedded
            // quotes and newlines stay on one line; the other text fields are written unescaped.
            result += ",\"" + StringEscapeUtils.escapeJava(stat.url) + "\",\"" + StringEscapeUtils.escapeJava(samp.host) + "\"";
            result += "," + String.valueOf(samp.encrypted);
            result += "," + String.valueOf(samp.cached);
            result += "," + samp.address + "," + samp.region + "," + samp.version + "," + samp.label + "," +
                    measurement.startTime;
            result += "," + measurement.endTime;
            result += ",\"" + measurement.getTags() + "\"";
            pendingLines.add(result);
        }
    }

    private static void traceStat(MeasurementSeries stat) {
        // Building the trace strings is skipped entirely unless debug diagnostics are on.
        if (Diagnostics.isDebugEnabled()) {
            for (Measurement measurement : stat.measurements) {
                // Branches on each measurement's own stat rather than the series' stat; the trace
                // labels are printed as written, alongside the record fields in the order shown.
                if (measurement.stat instanceof SessionStat) {
                    AbstractStat abstractStat = (SessionStat) measurement.stat;
                    String s = "   Page: " + abstractStat.url;
                    if (abstractStat.statRecord != null) {
                        s += ", online: " + abstractStat.statRecord.encrypted + ", usedCache: " + abstractStat.statRecord.cached +
                                ", appType: " + abstractStat.statRecord.address + ", user: " + abstractStat.statRecord.host +
                                ", readCacheMode: " + abstractStat.statRecord.region + ", statSource: " + abstractStat.statRecord.version +
                                ", statSourceVersion: " + abstractStat.statRecord.label;
                    } else {
                        // With Java assertions enabled, a stat without a record throws
                        // AssertionError here; with them disabled, the line notes the missing
                        // account instead.
                        assert (false);
                        s += ", no account found";
                    }
                    LOG.trace(s);
                } else if (measurement.stat instanceof HandleStat) {
                    AbstractStat abstractStat = (HandleStat) measurement.stat;
                    String s = "   Object: " + abstractStat.url;
                    if (abstractStat.statRecord != null) {
                        s += ", online: " + abstractStat.statRecord.encrypted + ", usedCache: " + abstractStat.statRecord.cached +
                                ", appType: " + abstractStat.statRecord.address + ", user: " + abstractStat.statRecord.host +
                                ", readCacheMode: " + abstractStat.statRecord.region + ", statSource: " + abstractStat.statRecord.version +
                                ", statSourceVersion: " + abstractStat.statRecord.label;
                    } else {
                        assert (false);
                        s += ", no account found";
                    }
                    LOG.trace(s);
                } else if (measurement.stat instanceof TimedStat) {
                    AbstractStat abstractStat = (TimedStat) measurement.stat;
                    String s = "   Synced Page: " + abstractStat.url;
                    if (abstractStat.statRecord != null) {
                        s += ", online: " + abstractStat.statRecord.encrypted;
                    } else {
                        assert (false);
                        s += ", no account found";
                    }
                    LOG.trace(s);
                }

                // Every tag of the measurement is traced whatever its stat type, including types
                // that match none of the branches.
                for (String key : measurement.getTags().keySet()) {
                    String keyValue = measurement.getTags().get(key);
                    LOG.trace("      statName: " + key + "=" + keyValue);
                }
            }
        }
    }

    static File resolveLogFile(String fileName) {
        // A null or empty name returns null.
        if (StringUtils.isEmpty(fileName))
            return null;
        File f = new File(fileName);
        // Absolute paths are kept; a relative name such as stats.csv is placed in the logs folder
        // under AppDirectory.USER_DIR, joined with a forward slash.
        if (!f.isAbsolute()) {
            f = new File(AppDirectory.USER_DIR.toString() + "/logs/" + fileName);
        }
        return f;
    }

}
