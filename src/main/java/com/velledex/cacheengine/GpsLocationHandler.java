/*
 * Logs an incoming location fix and stores it through the supplied StatisticDao, keyed by the
 * request id together with the coordinates and the location id. Subclasses inherit this EventStore
 * behaviour unchanged.
 */
package com.velledex.cacheengine;

import java.sql.SQLException;

import com.velledex.common.cache3.StatisticDao;
import com.velledex.core.EventStore;
import com.velledex.core.LatLng;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public abstract class GpsLocationHandler implements EventStore {
  
  private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(GpsLocationHandler.class.getName());
  
  @Override
  public void addEvent(LatLng location, long requestId, String locationId, StatisticDao statisticDao) {
    logger.warn("onNewGpsLocation - networkAccessPointId={}, latitude={}, longitude={}, wifiInfo={}", requestId, location.latitude, location.longitude, locationId);
    // The DAO is opened before each insert. An SQLException from either call is logged with the
    // request id and not rethrown, so that fix is not stored.
    try {
      statisticDao.open();
      statisticDao.insertLocation(requestId, location.latitude, location.longitude, locationId);
    }
    catch (final SQLException e) {
      logger.error("onNewGpsLocation - Error updating networkAccessPointId={}", requestId, e);
    }
  }
  
}
