/*
 * Records one measured interval, with start and end times in epoch milliseconds, and a
 * string-to-string map of named values. begin() and end() stamp the two times from the clock.
 * getDurationMillis subtracts them once both are present.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Statistic implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long startTimeMillis;
	private Long endTimeMillis;

	private Map<String, String> statValueMap = null;

	public Statistic() {
	}

	/**
	 * Convenience method for adding a value to the statValueMap. Not thread safe.
	 */
	public void addStatValue(String key, String value) {
		if (statValueMap == null) {
			statValueMap = new HashMap<String, String>();
		}
		// A duplicate key replaces the earlier value.
		statValueMap.put(key, value);
	}

	public void setStatValueMap(Map<String, String> statValueMap) {
		this.statValueMap = statValueMap;
	}

	/**
	 * Returns an empty map if one was not set. Not thread safe.
	 * 
	 * @return The map
	 */
	public Map<String, String> getStatValueMap() {
		if (statValueMap == null) {
			// The new map is not stored in the field, so anything put into it is lost. Use
			// addStatValue or setStatValueMap to keep values.
			return new HashMap<String, String>();
		} else {
			return statValueMap;
		}
	}

	public Long getStartTimeMillis() {
		return startTimeMillis;
	}

	public void setStartTimeMillis(Long startTimeMillis) {
		this.startTimeMillis = startTimeMillis;
	}

	public Long getEndTimeMillis() {
		return endTimeMillis;
	}

	public void setEndTimeMillis(Long endTimeMillis) {
		this.endTimeMillis = endTimeMillis;
	}

	public void begin() {
		startTimeMillis = currentTimeMillis();
	}

	public void end() {
		endTimeMillis = currentTimeMillis();
	}

	/**
	 * Returns null until both times are set. For example, begin at 1,000 and end at 1,750 gives
	 * 750. If end() runs before begin(), or the times are set by hand in the wrong order, the
	 * result is negative.
	 */
	public Long getDurationMillis() {
		if (startTimeMillis != null && endTimeMillis != null) {
			return endTimeMillis - startTimeMillis;
		} else {
			return null;
		}
	}

	/**
	 * All time stamps go through this single static method.
	 */
	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

}
