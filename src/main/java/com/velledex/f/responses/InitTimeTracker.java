/*
 * Keeps a sorted set of unexpected initialization times, loaded from and saved to a string set in
 * Preferences. Times are added in memory with recordInitTime, bounded with trimInitTimes and
 * queried with getInitTimesAfter; nothing is stored until saveInitTimes writes the whole set back.
 * Duplicate times collapse into one entry because the set is a TreeSet.
 */
package com.velledex.f.responses;

import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.core.logging.LoggerFactory2;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;

public class InitTimeTracker {

  private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(
      InitTimeTracker.class.getSimpleName());

  private final Preferences settings;
  private final TreeSet<Long> initTimes; // sorted least to greatest

  public InitTimeTracker(Preferences settings) {
    this.settings = settings;
    initTimes = loadInitTimes();
  }

  private TreeSet<Long> loadInitTimes() {
    TreeSet<Long> initTimes = new TreeSet<>();
    for (String s : settings.getStringSet(PreferenceKey.UNEXPECTED_INITIALIZATION_TIMES)) {
      try {
        Long longVal = Long.valueOf(s);
        initTimes.add(longVal);
        logger.debug("buildInitTimes: Adding " + longVal);
      } catch (NumberFormatException e) {
        // Entries that do not parse as a long are left out, so the next save drops them from
        // storage.
        logger.warn("Ignoring invalid initialization time: " + s);
      }
    }
    return initTimes;
  }

  public final void recordInitTime(long newInitTime) {
    initTimes.add(newInitTime);
  }

  public final void trimInitTimes(int maxSize) {
    // Removes the smallest times first; with maxSize 2 and {10, 20, 30}, 10 is removed. The
    // isEmpty test ends the loop when maxSize is negative.
    while (initTimes.size() > maxSize && !initTimes.isEmpty()) {
      initTimes.pollFirst(); // returns null if empty, i.e. no exception when calling more than size
    }
  }

  public final Set<Long> getInitTimesAfter(long initTime) {
    Set<Long> initedSince = new HashSet<Long>();
    for (Iterator<Long> iterator = initTimes.descendingIterator(); iterator.hasNext(); ) {
      Long initedTime = iterator.next();
      // Walks from the largest time down and stops at the first one not greater than the argument;
      // for {10, 20, 30} and 20 the result is {30}.
      if (initedTime <= initTime) {
        break;
      }
      initedSince.add(initedTime);
      logger.debug("getTimes: Adding " + initedTime);
    }
    return initedSince;
  }

  public final void saveInitTimes() {
    settings.setStringSet(PreferenceKey.UNEXPECTED_INITIALIZATION_TIMES, buildInitTimesStrings(initTimes));
  }

  /** Converts the initialization times to strings for storage. */
  private static Set<String> buildInitTimesStrings(TreeSet<Long> initTimes) {
    Set<String> initTimesStrings = new HashSet<String>();
    for (Long time : initTimes){
      logger.debug("buildInitTimesStrings: Adding " + time);
      initTimesStrings.add(String.valueOf(time));
    }
    return initTimesStrings;
  }

}
