package com.velledex.core;

import com.velledex.common.cache3.StatisticDao;

import java.util.List;

/**
 * Repository for storing and fetching event records.
 */
public interface EventStore {
  /**
   * Implementations define the order of the keys.
   */
  List<String> getKeys();

  void removeById(long id, StatisticDao statisticDao);

  void addEvent(LatLng location, long time, String timeZone, StatisticDao statisticDao);
}
