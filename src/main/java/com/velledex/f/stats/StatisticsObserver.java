/*
 * Extends TransferRecorder with access to recorded measurement series keyed by string.
 */
package com.velledex.f.stats;

import com.velledex.cache.TransferRecorder;
import com.velledex.common.logging.stats.MeasurementSeries;

import java.util.Map;

public interface StatisticsObserver extends TransferRecorder {
	public Map<String,MeasurementSeries> getHistory();
}
