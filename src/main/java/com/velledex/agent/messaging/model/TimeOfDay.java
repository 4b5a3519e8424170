/*
 * Immutable time of day stored as an hour and a minute, built from JSON, from 24-hour values, or
 * from 12-hour values with a meridiem. It orders by hour, then by minute, offers 12-hour and
 * total-minute views, and prints as zero-padded HH:MM.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.DecimalFormat;

public class TimeOfDay implements Serializable, Comparable<TimeOfDay> {
	private static final long serialVersionUID = 1L;
	
	private final int hours;
	private final int minutes;
	

	@JsonCreator
	public TimeOfDay(
			@JsonProperty("hours24") int hours,
			@JsonProperty("minutes") int minutes) {

		// Each part is reduced on its own: 25 hours becomes 1 and 75 minutes becomes 15, with no
		// carry into the hour. Java's % keeps the sign, so negative input stays negative.
		this.hours = hours % 24;
		this.minutes = minutes % 60;
	}

	public int getHours24() {
		return this.hours;
	}
	
	/**
	 * Maps 0 and 12 to 12, as on a 12-hour clock: 0 gives 12, 13 gives 1, and 12 gives 12.
	 */
	public int getHours12() {
		int hours12 = this.hours % 12;
		if (hours12 == 0) {
			hours12 = 12;
		}
		return hours12;
	}


	public int getMinutes() {
		return minutes;
	}


	public int getTotalMinutes() {
       return (hours*60)+minutes;

	}
	

	public Meridiem getMeridiem() {

		if (hours >= 12) {
			return Meridiem.PM;
		}

		return Meridiem.AM;
		
	}
	
	/**
	 * Matches equals: it returns 0 only when both the hours and the minutes match.
	 */
	@Override
	public int compareTo(TimeOfDay other) {
        
		// Check hours
        if (this.hours < other.hours) {
        	return -1;
        } else if (this.hours > other.hours) {
        	return 1;
        }
        
        // Same Hours, check minutes
        if (this.minutes < other.minutes) {
        	return -1;
        } else if (this.minutes > other.minutes) {
        	return 1;
        }

        // Same Hours and Minutes
        return 0;	
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + hours;
		result = prime * result + minutes;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TimeOfDay other = (TimeOfDay) obj;
		if (hours != other.hours)
			return false;
		if (minutes != other.minutes)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The "00" pattern pads each part to two digits, so 9 hours 5 minutes prints as 09:05.
		DecimalFormat decimalFormat = new DecimalFormat("00");
		StringBuilder sb = new StringBuilder();
		sb.append(decimalFormat.format(hours));
		sb.append(":");
		sb.append(decimalFormat.format(minutes));
		return sb.toString();
	}

	
	
	public static TimeOfDay from24HourClock(int hours24, int minutes) {
		return new TimeOfDay(hours24, minutes);
	}

	public static TimeOfDay from12HourClock(int hours12, int minutes, Meridiem meridiem) {
		// 12 AM becomes 0 and 12 PM becomes 12, because 12 % 12 is 0 before PM adds 12; 3 PM gives
		// 15. Any meridiem other than PM, including null, counts as AM.
		int hours24 = hours12 % 12;
		
		if (Meridiem.PM == meridiem) {
		  hours24 += 12;
		}
		
		return new TimeOfDay(hours24, minutes);
	}
	

}
