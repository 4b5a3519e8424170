/*
 * Holds a mutable, serializable sync schedule: whether syncing is on, how often it repeats, when
 * in the day it may start, and a few sync options. The interval, start type, relative interval,
 * start and end times, and weekday set together define the timing. isValid checks that they form
 * one of the accepted combinations, and toEquivalentIntervalHours reduces them to a rough period
 * in hours. isEnabled(boolean) combines the enabled flag with the sync mode for a given kind of
 * member. clone, equals, hashCode and toString all cover the same twelve fields, so a clone
 * compares equal to its source.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class SyncSchedule implements Serializable, Cloneable {
	
	/**
	 * Chooses which branch isValid checks and which multiplier toEquivalentIntervalHours applies
	 * to relativeInterval.
	 */
	public enum Interval {
		HOURLY,
		DAILY,
		WEEKLY
	}
	
	/**
	 * EXACT needs only a start time and RANGE needs both a start and an end. RELATIVE is the only
	 * start type HOURLY accepts, and validateStartTimes rejects it for DAILY and WEEKLY.
	 */
	public enum StartType {
		EXACT,
		RANGE,
		RELATIVE
	}
	
	
	/**
	 * Read by isEnabled(boolean): ALL enables the schedule for every caller, SCOUTS_ONLY only when
	 * the flag passed in is true, and NON_SCOUT only when it is false.
	 */
	public static enum SyncMode {
		ALL,
		SCOUTS_ONLY,
		NON_SCOUT
	}

	private static final long serialVersionUID = 1L;
	
	
	private boolean enabled = false;
	
	private int depth = 2;  // 2 level default depth;

	private Interval interval = Interval.HOURLY;
	/**
	 * With these defaults (HOURLY, RELATIVE, relativeInterval 24) a new schedule passes isValid.
	 * Changing only the interval to DAILY or WEEKLY makes it fail until an EXACT or RANGE start
	 * type and its times are set.
	 */
	private StartType startType = StartType.RELATIVE;
	
	private boolean rescheduleMissedWindow = false;

	/**
	 * Either time may stay null; whether it must be set depends on startType, as
	 * validateStartTimes checks.
	 */
	private TimeOfDay timeOfDayStart;
	private TimeOfDay timeOfDayEnd;

	/*
	 * For RelativeTime
	 */
	private int relativeInterval = 24;

	/*
	 * For Weekly Interval
	 */
	private Set<Day> daysOfWeek = new HashSet<Day>();
	
	private boolean purgeBeforeSync = false;
	private boolean onlyWhenIdle = true;
	
	private SyncMode syncMode = SyncMode.ALL;
	
	
	public SyncSchedule() {
	}
	
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public Interval getInterval() {
		return interval;
	}

	public void setInterval(Interval interval) {
		this.interval = interval;
	}
	

	public StartType getStartType() {
		return startType;
	}


	public void setStartType(StartType startType) {
		this.startType = startType;
	}


	public boolean isRescheduleMissedWindow() {
		return rescheduleMissedWindow;
	}


	public void setRescheduleMissedWindow(boolean rescheduleMissedWindow) {
		this.rescheduleMissedWindow = rescheduleMissedWindow;
	}


	/**
	 * Returns the live set, not a copy, so changes made through it alter this schedule and its
	 * hash code.
	 */
	public Set<Day> getDaysOfWeek() {
		return daysOfWeek;
	}


	/**
	 * Stores the reference as given. A null set is handled by clone, equals and hashCode, but
	 * isValid for WEEKLY and the weekly fallback in toEquivalentIntervalHours call isEmpty or size
	 * on it directly.
	 */
	public void setDaysOfWeek(Set<Day> daysOfWeek) {
		this.daysOfWeek = daysOfWeek;
	}


	public TimeOfDay getTimeOfDayStart() {
		return timeOfDayStart;
	}

	public void setTimeOfDayStart(TimeOfDay timeOfDayStart) {
		this.timeOfDayStart = timeOfDayStart;
	}

	public TimeOfDay getTimeOfDayEnd() {
		return timeOfDayEnd;
	}

	public void setTimeOfDayEnd(TimeOfDay timeOfDayEnd) {
		this.timeOfDayEnd = timeOfDayEnd;
	}
	
	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}


	public int getRelativeInterval() {
		return relativeInterval;
	}


	public void setRelativeInterval(int relativeInterval) {
		this.relativeInterval = relativeInterval;
	}


	public boolean isPurgeBeforeSync() {
		return purgeBeforeSync;
	}


	public void setPurgeBeforeSync(boolean purgeBeforeSync) {
		this.purgeBeforeSync = purgeBeforeSync;
	}


	public boolean isOnlyWhenIdle() {
		return onlyWhenIdle;
	}


	public void setOnlyWhenIdle(boolean onlyWhenIdle) {
		this.onlyWhenIdle = onlyWhenIdle;
	}


	public SyncMode getSyncMode() {
		return syncMode;
	}

	public void setSyncMode(SyncMode syncMode) {
		this.syncMode = syncMode;
	}


	/**
	 * Convert to approximate hours (this may be off in cases of complex weekly)
	 * @return
	 */
	public int toEquivalentIntervalHours() {
		// Switching on a null interval throws NullPointerException. Examples: HOURLY with
		// relativeInterval 6 gives 6, DAILY with 2 gives 48, and WEEKLY with 2 gives 336.
		switch (interval) {
		case HOURLY:
			return relativeInterval;
		case DAILY:
			return relativeInterval * 24;
		case WEEKLY:
			// With relativeInterval 1 and three selected days, the fallback gives (7 / 3) * 24 = 2
			// * 24 = 48 because the division is integer. With no days, Math.max keeps the divisor
			// at 1, giving 168.
			if (relativeInterval > 1) {
				// We only handle the weekly case if they specify more than 1 to represent 1 week
				return relativeInterval * 7 * 24;
			}
			// We don't really know how to handle this, so simplify and say it 
			// will be synced in the same average time period per day as days/week total
			return (7 / Math.max(daysOfWeek.size(), 1))*24;
		}
		
		// Reached only if the switch matches no case, since each current constant returns above.
		return 24;
	}



	/**
	 * Returns false whenever the enabled flag is off, whatever the mode. A null syncMode is
	 * treated as ALL.
	 */
	public boolean isEnabled(boolean isPlusMember) {
		if (!this.enabled) {
			return false;
		}
		
		SyncMode mode = (this.syncMode != null ? this.syncMode : SyncMode.ALL);
		switch(mode) {
			case ALL:
				return true;
			case SCOUTS_ONLY:
				return isPlusMember;
			case NON_SCOUT:
				return !isPlusMember;
		}
		// Each current mode returns inside the switch; Java still needs a return after a switch on
		// an enum.
		return true;
	}
	
	/**
	 * Verify schedule is valid
	 * @return
	 */
	public boolean isValid() {
		
		// Checks stop at the first failure. HOURLY needs a RELATIVE start and a positive
		// relativeInterval. DAILY and WEEKLY need a positive relativeInterval and start times that
		// fit EXACT or RANGE, and WEEKLY also needs at least one day.
		if (interval == null) {
			return false;
		}
		
		if (interval == Interval.HOURLY) {
			if (startType != StartType.RELATIVE) {
				return false;
			}
			
			if (relativeInterval <= 0) {
				return false;
			}
		}
		
		if (interval == Interval.DAILY) {
			
			if (relativeInterval <= 0) {
				return false;
			}
			
			if (!validateStartTimes()) {
				return false;
			}
			
		}

		if (interval == Interval.WEEKLY) {
			
			if (relativeInterval <= 0) {
				return false;
			}
			
			if (!validateStartTimes()) {
				return false;
			}
			
			if (daysOfWeek.isEmpty()) {
				
				return false;
			}
		}
		
		return true;
	}


	/**
	 * Called only for DAILY and WEEKLY. A null startType throws in the switch, and RELATIVE or any
	 * other value yields false.
	 */
	private boolean validateStartTimes() {
		
	     
		switch (startType) {
		case EXACT:
			return (timeOfDayStart != null && timeOfDayEnd == null);
		case RANGE:
			return (timeOfDayStart != null && timeOfDayEnd != null);
		case RELATIVE:
			// Cannot use relative with daily or weekly
            return false;
		default:
			return false;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		
		// Builds a fresh instance field by field instead of calling super.clone. The weekday set
		// is copied into a new HashSet, so edits to one schedule's set do not reach the other. The
		// TimeOfDay objects are shared, but their fields are final, so neither schedule can change
		// them for the other.
		SyncSchedule sync = new SyncSchedule();
		
		sync.enabled = this.enabled;
		sync.depth = this.depth;
		sync.interval = this.interval;
		sync.startType = this.startType;
		sync.rescheduleMissedWindow = this.rescheduleMissedWindow;
		sync.daysOfWeek = (this.daysOfWeek != null ? new HashSet<Day>(daysOfWeek) : null);
		sync.timeOfDayStart = this.timeOfDayStart;
		
		sync.timeOfDayEnd = this.timeOfDayEnd;
		sync.relativeInterval = this.relativeInterval; 
		sync.purgeBeforeSync = this.purgeBeforeSync;
		sync.onlyWhenIdle = this.onlyWhenIdle;
		sync.syncMode = this.syncMode;
		
		return sync;
	}

	@Override
	public int hashCode() {
		// Mixes all twelve fields with multiplier 31, the same fields equals compares. Booleans
		// add 1231 or 1237, the values Boolean.hashCode uses.
		final int prime1 = 31;
		int result = 1;
		result = prime1 * result + ((daysOfWeek == null) ? 0 : daysOfWeek.hashCode());
		result = prime1 * result + depth;
		result = prime1 * result + (enabled ? 1231 : 1237);
		result = prime1 * result + ((interval == null) ? 0 : interval.hashCode());
		result = prime1 * result + (onlyWhenIdle ? 1231 : 1237);
		result = prime1 * result + (purgeBeforeSync ? 1231 : 1237);
		result = prime1 * result + relativeInterval;
		result = prime1 * result + (rescheduleMissedWindow ? 1231 : 1237);
		result = prime1 * result + ((startType == null) ? 0 : startType.hashCode());
		result = prime1 * result + ((syncMode == null) ? 0 : syncMode.hashCode());
		result = prime1 * result + ((timeOfDayEnd == null) ? 0 : timeOfDayEnd.hashCode());
		result = prime1 * result + ((timeOfDayStart == null) ? 0 : timeOfDayStart.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class rather than instanceof, so a subclass instance never
		// equals a SyncSchedule. Enums are compared by identity, while the set and the TimeOfDay
		// values use equals, with null handled on each side.
		if (getClass() != obj.getClass())
			return false;
		final SyncSchedule other = (SyncSchedule) obj;
		if (daysOfWeek == null) {
			if (other.daysOfWeek != null)
				return false;
		} else if (!daysOfWeek.equals(other.daysOfWeek))
			return false;
		if (depth != other.depth)
			return false;
		if (enabled != other.enabled)
			return false;
		if (interval != other.interval)
			return false;
		if (onlyWhenIdle != other.onlyWhenIdle)
			return false;
		if (purgeBeforeSync != other.purgeBeforeSync)
			return false;
		if (relativeInterval != other.relativeInterval)
			return false;
		if (rescheduleMissedWindow != other.rescheduleMissedWindow)
			return false;
		if (startType != other.startType)
			return false;
		if (syncMode != other.syncMode)
			return false;
		if (timeOfDayEnd == null) {
			if (other.timeOfDayEnd != null)
				return false;
		} else if (!timeOfDayEnd.equals(other.timeOfDayEnd))
			return false;
		if (timeOfDayStart == null) {
			if (other.timeOfDayStart != null)
				return false;
		} else if (!timeOfDayStart.equals(other.timeOfDayStart))
			return false;
		return true;
	}


	@Override
	public String toString() {
		// Null fields print as "null", and each TimeOfDay appears in its HH:MM form.
		StringBuilder sb = new StringBuilder("SyncSchedule[");
		sb.append("enabled=");
		sb.append(enabled);	
		sb.append(", depth=");
		sb.append(depth);
		sb.append(", interval=");
		sb.append(interval);
		sb.append(", startType=");
		sb.append(startType);
		sb.append(", rescheduleMissedWindow=");
		sb.append(rescheduleMissedWindow);
		sb.append(", timeOfDayStart=");
		sb.append(timeOfDayStart);
		sb.append(", timeOfDayEnd=");
		sb.append(timeOfDayEnd);
		sb.append(", relativeInterval=");
		sb.append(relativeInterval);
		sb.append(", daysOfWeek=");
		sb.append(daysOfWeek);
		sb.append(", purgeBeforeSync=");
		sb.append(purgeBeforeSync);
		sb.append(", onlyWhenIdle=");
		sb.append(onlyWhenIdle);
		sb.append(", syncMode=");
		sb.append(syncMode);
		sb.append("]");
		return sb.toString();
	}


}
