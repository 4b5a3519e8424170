/*
 * Adds up the secured, unsecured and two boosted session counts over the rows returned by the
 * store's LogDao. When lastDays is null it reads every row; otherwise it reads rows from an offset
 * of lastDays days before now up to the current time.
 */
package com.velledex.cacheengine;

import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.cache3.LogDao;
import com.velledex.common.cachestats.CacheRowTotals;
import com.velledex.common.domain.DomainUtils;
import com.velledex.core.TrafficTotals;

import java.sql.SQLException;

import org.slf4j.Logger;

public final class WifiSessionTotals {
	public static TrafficTotals sumSecuredWifiSessions(StoreFactory dbHelper, Integer lastDays, Logger log) {
		TrafficTotals wifiSessions = new TrafficTotals(0, 0, 0, 0);
		LogDao sessionDao = dbHelper.getLogDao();
		try {
			sessionDao.open();
			Iterable<CacheRowTotals> sessions;
			if (lastDays != null) {
				long fromTimestamp = DomainUtils.offsetDate(null, null, null, -lastDays, 0, 0, 0, 0);
				sessions = sessionDao.selectByDateRange(fromTimestamp, System.currentTimeMillis());
			} else {
				sessions = sessionDao.selectAll();
			}

			for (CacheRowTotals session : sessions) {
				wifiSessions.protectedSessions += session.secured_count;
				wifiSessions.unprotectedSessions += session.unsecured_count;
				wifiSessions.boostedProtectedSessions += session.protectedBoostedCount;
				wifiSessions.boostedUnprotectedSessions += session.unprotectedBoostedCount;
			}
		} catch (SQLException e) {
			// The loop cannot raise the checked SQLException, so when this is caught the open or
			// select failed and the all-zero totals are returned.
			log.error("Error getting secured wifi sessions", e);
		}

		return wifiSessions;
	}
}
