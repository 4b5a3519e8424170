/*
 * Mutable holder that UsageTracker.flush fills with one usage stat per account, keyed by the
 * Account2 object. entries holds measurement series; both collections start empty and have no
 * synchronization of their own.
 */
package com.velledex.mmcclient;

import com.velledex.agent.messaging.model.AccountUsageStat;
import com.velledex.common.account.Account2;
import com.velledex.common.logging.stats.MeasurementSeries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UsageSnapshot {
  final Map<Account2, AccountUsageStat> accountStats = new HashMap<Account2, AccountUsageStat>();
  final List<MeasurementSeries> entries = new ArrayList<MeasurementSeries>();
}
