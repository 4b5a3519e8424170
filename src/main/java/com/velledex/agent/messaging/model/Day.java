/*
 * The seven weekdays starting at Monday, so MON has ordinal 0 and SUN 6.
 */
package com.velledex.agent.messaging.model;

public enum Day
{
	MON,TUE,WED,THU, FRI,SAT,SUN
}
