/*
 * Holds the state for a rate estimate: six time buckets of hits, errors and counts per key, a
 * running total and average, and several moving-average filters. The constructor calls reset(),
 * which builds that state and stamps the start time.
 */
package com.velledex.nio;

import java.util.HashMap;
import java.util.Map;

import com.velledex.core.logging.LoggerFactory2;
import com.velledex.network.bandwidth.GeometricMovingAverage;

import org.slf4j.Logger;

public class RateEstimator {
	public static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(RateEstimator.class
			.getSimpleName());

	/**
	 * One time window, bounded by windowStart and windowEnd, with its hit and error counts and a
	 * count for each key.
	 */
	public final class Bucket {
		public long windowStart;
		public long windowEnd;
		public int hits;
		public int errors;
		public Map<Object, Integer> countsByKey = new HashMap<Object, Integer>();

		Bucket() {
		}
	}

	public Bucket buckets[];

	public long totalCount;

	public Bucket currentBucket;

	public long lastUpdate;

	public double average;

	public long startTime;

	public GeometricMovingAverage fastFilter;

	public com.velledex.network.bandwidth.MovingAverage shortTermRate;

	public com.velledex.network.bandwidth.MovingAverage mediumRate;

	public com.velledex.network.bandwidth.MovingAverage longTermRate;

	public com.velledex.network.bandwidth.MovingAverage trendRate;

	public GeometricMovingAverage slowFilter;

	/**
	 * Each alpha that reset assigns equals one minus one of these decays: fastAlpha is 1 -
	 * mediumDecay, smoothingAlpha is 1 - fastDecay, and slowAlpha is 1 - slowDecay.
	 */
	final double fastDecay = 0.87055056329;
	final double mediumDecay = 0.93303299153;
	final double slowDecay = 0.95484160391;
	final double longDecay = 0.96593632892;

	private double fastAlpha;

	private double smoothingAlpha;

	private double slowAlpha;

	private void reset() {
		// Replaces all six buckets with empty ones; currentBucket and lastUpdate are not touched
		// here.
		buckets = new Bucket[6];
		for (int i = 0; i < buckets.length; i++) {
			buckets[i] = new Bucket();
		}
		totalCount = 0;
		average = 0;
		fastAlpha = 0.06696700847000003;
		smoothingAlpha = 0.12944943670999998;
		slowAlpha = 0.04515839609000005;

		// Each of the six filters is built with smoothingAlpha.
		shortTermRate = new com.velledex.network.bandwidth.MovingAverage(
				smoothingAlpha);
		mediumRate = new com.velledex.network.bandwidth.MovingAverage(
				smoothingAlpha);
		fastFilter = new GeometricMovingAverage(smoothingAlpha);
		slowFilter = new GeometricMovingAverage(smoothingAlpha);
		longTermRate = new com.velledex.network.bandwidth.MovingAverage(
				smoothingAlpha);
		trendRate = new com.velledex.network.bandwidth.MovingAverage(
				smoothingAlpha);

		startTime = System.currentTimeMillis();

		LOG.debug("reset");
	}

	public RateEstimator() {
		reset();
	}
}
