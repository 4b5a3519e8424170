/*
 * Groups page and object measurements into buckets by a six-part key and, inside each bucket, into
 * fixed time windows of flushIntervalMillis aligned to multiples of that interval. aggregate
 * validates a series, picks its category from the stat's class and finds or creates the bucket for
 * its key. It then passes each measurement's start time, duration and size tag to
 * AggregateBucket.addSample. drainEntries later returns all window entries and empties the buckets
 * while keeping them in the map. Both public methods take the same lock, so feeding and draining
 * may run on different threads.
 */
package com.velledex.mmcclient;

import com.velledex.core.ResourceNames;
import com.velledex.common.logging.stats.HandleStat;
import com.velledex.common.logging.stats.Measurement;
import com.velledex.common.logging.stats.MeasurementSeries;
import com.velledex.common.logging.stats.SessionStat;
import com.velledex.common.logging.stats.StatRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Aggregates page and object stats into buckets keyed by category, online state, cache state and three account
 * strings.  Each bucket keeps one entry per time window of the flush interval with the count, total and maximum
 * duration and total bytes of the samples in that window.
 */
public final class StatBucketAggregator {
    /**
     * Window length, five minutes here; a change affects only windows created afterwards, since
     * existing entries keep their bounds.
     */
    long flushIntervalMillis = 300000L;
    final Lock lock = new ReentrantLock();
    /**
     * Insertion order keeps drained entries grouped by bucket in the order their keys first
     * appeared; the initial capacity is 2 × 2 × 2 × 4 = 32, from the sizes of the three enums.
     */
    final Map<AggregateKey, AggregateBucket> aggregates = new LinkedHashMap<>(
            StatCategory.values().length * OnlineStatus.values().length * CacheStatus.values().length * 4);

    /**
     * Collects data into an aggregate.
     *
     * @param items The source data.
     */
    public final void aggregate(MeasurementSeries items) {
        // Validate.isTrue throws IllegalArgumentException with this message when the condition is
        // false, so a series without a stat or record is rejected before anything is stored.
        Validate.isTrue(items.stat != null, "Statistic does not have a StatKey.", new Object[0]);
        StatRecord sk = items.stat.statRecord;
        Validate.isTrue(sk != null, "Statistic does not have an AccountStat.", new Object[0]);

        StatCategory category;
        // HandleStat maps to OBJECT and SessionStat to PAGE; any other stat class fails the whole
        // call before any measurement is added.
        if (items.stat instanceof HandleStat) {
            category = StatCategory.OBJECT;
        } else if (items.stat instanceof SessionStat) {
            category = StatCategory.PAGE;
        } else {
            throw new RuntimeException("Aggregation can only handle Object and Page stats.");
        }

        for (Measurement measurement : items.measurements) {
            // The lock is taken per measurement rather than per series, so a drain can run between
            // two measurements of the same series and split them across drains.
            lock.lock();
            try {
                // The record's encrypted flag selects ONLINE or OFFLINE and its cached flag
                // selects CACHE_HIT or CACHE_MISS; region, version and label become the key's
                // three strings.
                boolean connected = sk.encrypted;
                boolean cacheHit = sk.cached;
                String userName = sk.region;
                String appType = sk.version;
                String statSource = sk.label;

                AggregateKey key = new AggregateKey(category, connected ? OnlineStatus.ONLINE : OnlineStatus.OFFLINE,
                        cacheHit ? CacheStatus.CACHE_HIT : CacheStatus.CACHE_MISS,
                        userName, appType, statSource);
                AggregateBucket bucket = aggregates.get(key);
                // The bucket is built from the key's already normalized fields, so it carries the
                // same values as the key it is stored under.
                if (bucket == null) {
                    bucket = new AggregateBucket(key.category, key.onlineStatus, key.cacheStatus,
                            key.userName, key.appType, key.statSource);
                    aggregates.put(key, bucket);
                }

                long startTime = measurement.startTime;
                long stopTime = measurement.endTime;
                // Duration is end minus start when both times are present; for example, start 1000
                // and end 1450 give 450.
                Long duration = (measurement.startTime != null && measurement.endTime != null)
                        ? measurement.endTime - measurement.startTime
                        : null;
                // Size comes from the OBJECT_SIZE_BYTES tag. An absent tag counts as 0 bytes, and
                // a non-numeric one makes Long.parseLong throw NumberFormatException, with the
                // finally block still releasing the lock.
                String contentLengthHeader = measurement.getTags().get("OBJECT_SIZE_BYTES");
                long contentLength = contentLengthHeader == null
                        ? 0
                        : Long.parseLong(contentLengthHeader);

                bucket.addSample(flushIntervalMillis, startTime, duration, contentLength);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Removes and returns all entries collected so far.
     */
    public final List<StatEntry> drainEntries() {
        // Entries are gathered into one list in bucket order; within a bucket the most recently
        // created window comes first, because addSample pushes to the front.
        List<StatEntry> entries = new ArrayList<>();
        lock.lock();
        try {
            for (AggregateBucket aggregate : aggregates.values()) {
                // Copying before clearing lets the returned list keep the entries while the bucket
                // starts empty; buckets and their keys stay in the map for reuse.
                List<StatEntry> removed = new ArrayList<>(aggregate.entries);
                aggregate.entries.clear();
                // Resetting lastEntry matters: otherwise a later sample in the same window would
                // go into an entry already handed out and no longer in the list, and it would
                // never appear in a later drain.
                aggregate.lastEntry = null;
                entries.addAll(removed);
            }
        } finally {
            lock.unlock();
        }
        return entries;
    }

    /**
     * Accumulates the samples of one key, with one entry per time window of the flush interval.
     */
    public static final class AggregateBucket {
        private final StatCategory category;
        private final OnlineStatus onlineStatus;
        private final CacheStatus cacheStatus;
        private final String userName;
        private final String appType;
        private final String statSource;
        /**
         * Entries for this key, one per window, with the most recently created at the head.
         */
        LinkedList<StatEntry> entries = new LinkedList<>();
        /**
         * The entry that took the previous sample, checked first so that a sample in the same
         * window as the previous one skips the scan.
         */
        private StatEntry lastEntry;

        public AggregateBucket(StatCategory category, OnlineStatus onlineStatus, CacheStatus cacheStatus,
                               String userName, String appType, String statSource) {
            this.category = category;
            this.onlineStatus = onlineStatus;
            this.cacheStatus = cacheStatus;
            this.userName = ResourceNames.normalize(userName);
            this.appType = ResourceNames.normalize(appType);
            this.statSource = ResourceNames.normalize(statSource);
        }

        public final void addSample(long flushIntervalMillis, long sampleStartTime, long sampleDuration,
                                    long sampleBytes) {
            StatEntry found = null;
            // Windows are half-open, so a sample starting exactly at windowEnd belongs to the next
            // window.
            if (lastEntry != null && lastEntry.windowStart <= sampleStartTime && sampleStartTime < lastEntry.windowEnd) {
                found = lastEntry;
            }
            if (found == null) {
                // Falls back to a linear scan of all windows, which also places samples that
                // arrive out of time order.
                for (StatEntry existing : entries) {
                    if (existing.windowStart <= sampleStartTime && sampleStartTime < existing.windowEnd) {
                        found = existing;
                        break;
                    }
                }
                if (found == null) {
                    found = new StatEntry(category, onlineStatus, cacheStatus, userName, appType, statSource);
                    // Integer division rounds the start down to a multiple of the interval. With
                    // 300000, a start of 1,000,123,456 gives windowStart 999,900,000 and windowEnd
                    // 1,000,200,000.
                    found.windowStart = sampleStartTime / flushIntervalMillis * flushIntervalMillis;
                    found.windowEnd = found.windowStart + flushIntervalMillis;
                    entries.push(found);
                }
            }
            // Each sample adds its bytes and duration, increments count and raises maxDuration if
            // it is longer; maxDuration starts at 0, so it never drops below that.
            found.totalBytes += sampleBytes;
            found.totalDuration += sampleDuration;
            found.count++;
            found.maxDuration = Math.max(found.maxDuration, sampleDuration);
            lastEntry = found;
        }
    }

    /**
     * The totals of one key during one time window.
     */
    public static final class StatEntry {
        public final StatCategory category;
        public final OnlineStatus onlineStatus;
        public final CacheStatus cacheStatus;
        public final String userName;
        public final String appType;
        public final String statSource;
        /**
         * Window bounds, start inclusive and end exclusive, set by addSample when the entry is
         * created.
         */
        public long windowStart;
        public long windowEnd;
        /**
         * Number of samples, plus the sums of their durations and bytes; an average duration is
         * totalDuration divided by count.
         */
        public long count;
        public long totalDuration;
        public long totalBytes;
        public long maxDuration;

        public StatEntry(StatCategory category, OnlineStatus onlineStatus, CacheStatus cacheStatus,
                         String userName, String appType, String statSource) {
            this.category = category;
            this.onlineStatus = onlineStatus;
            this.cacheStatus = cacheStatus;
            this.userName = ResourceNames.normalize(userName);
            this.appType = ResourceNames.normalize(appType);
            this.statSource = ResourceNames.normalize(statSource);
        }
    }

    /** Whether the local network is reachable. */
    public enum OnlineStatus {ONLINE, OFFLINE}

    /** The category of action that triggered the network traffic. */
    public enum StatCategory {PAGE, OBJECT}

    /** Whether the request was cached. */
    public enum CacheStatus {CACHE_HIT, CACHE_MISS}

    /** An immutable group key.  */
    public static final class AggregateKey {
        /**
         * Fields are final and set once, so a key's hash cannot change while it sits in the map.
         */
        public final StatCategory category;
        public final OnlineStatus onlineStatus;
        public final CacheStatus cacheStatus;
        public final String userName;
        public final String appType;
        public final String statSource;

        public AggregateKey(StatCategory category, OnlineStatus onlineStatus, CacheStatus cacheStatus,
                            String userName, String appType, String statSource) {
            this.category = category;
            this.onlineStatus = onlineStatus;
            this.cacheStatus = cacheStatus;
            // The lookup key built in aggregate and the key stored with the bucket pass the same
            // raw strings through ResourceNames.normalize, so they compare equal.
            this.userName = ResourceNames.normalize(userName);
            this.appType = ResourceNames.normalize(appType);
            this.statSource = ResourceNames.normalize(statSource);
        }

        @Override
        public final int hashCode() {
            // Uses the same six fields as equals, as a hash key requires, with 253 as the starting
            // value and 67 as the multiplier.
            return new HashCodeBuilder(253, 67)
                    .append(category)
                    .append(onlineStatus)
                    .append(cacheStatus)
                    .append(userName)
                    .append(appType)
                    .append(statSource)
                    .toHashCode();
        }

        /**
         * Check the AggregateKey by all properties.
         */
        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(getClass() == obj.getClass())) {
                return false;
            }
            AggregateKey other = (AggregateKey) obj;
            // Enums are compared by identity and strings with Objects.equals, so two null strings
            // count as equal.
            if (!(this.cacheStatus == other.cacheStatus)) {
                return false;
            }
            if (!(this.onlineStatus == other.onlineStatus)) {
                return false;
            }
            if (!(this.category == other.category)) {
                return false;
            }
            if (!Objects.equals(this.userName, other.userName)) {
                return false;
            }
            if (!Objects.equals(this.appType, other.appType)) {
                return false;
            }
            if (!Objects.equals(this.statSource, other.statSource)) {
                return false;
            }
            return true;
        }
    }

}
