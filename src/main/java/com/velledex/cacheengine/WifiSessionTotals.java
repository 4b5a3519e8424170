package com.velledex.cacheengine;

import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.data.dao.WifiSessionDao;
import com.velledex.common.data.model.WifiSessionRecord;
import com.velledex.common.domain.DomainUtils;
import com.velledex.core.TrafficTotals;

import java.sql.SQLException;

import org.slf4j.Logger;

public final class WifiSessionTotals {
	/**
	 * Sums the four session counters across stored Wi-Fi sessions. A null lastDays covers every
	 * record; otherwise only records from lastDays days ago until now are counted.
	 */
	public static TrafficTotals sumSecuredWifiSessions(StoreFactory dbHelper, Integer lastDays, Logger log) {
		TrafficTotals wifiSessions = new TrafficTotals(0, 0, 0, 0);
		WifiSessionDao sessionDao = dbHelper.getWifiSessionDao();
		try {
			sessionDao.open();
			Iterable<WifiSessionRecord> sessions;
			if (lastDays != null) {
				// The date parts are left null and only the day offset is negated. For example,
				// lastDays = 7 gives a start point 7 days back.
				long fromTimestamp = DomainUtils.offsetDate(null, null, null, -lastDays, 0, 0, 0, 0);
				sessions = sessionDao.findBetween(fromTimestamp, System.currentTimeMillis());
			} else {
				sessions = sessionDao.findAll();
			}

			for (WifiSessionRecord session : sessions) {
				wifiSessions.securedCount += session.secured_count;
				wifiSessions.unsecuredCount += session.unsecured_count;
				wifiSessions.protectedBoostedCount += session.protectedBoostedCount;
				wifiSessions.unprotectedBoostedCount += session.unprotectedBoostedCount;
			}
		} catch (SQLException e) {
			log.error("Error getting secured wifi sessions", e);
		}

		return wifiSessions;
	}
}
