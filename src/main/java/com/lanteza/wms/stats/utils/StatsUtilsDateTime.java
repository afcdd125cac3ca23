package com.lanteza.wms.stats.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Date/time helpers of the statistics database: all times are UTC, cut down to the step of a database level.
 */
public class StatsUtilsDateTime
{
	public static DateTime getNow()
	{
		return new DateTime(DateTimeZone.UTC);
	}

	public static DateTime getNormalizedToSeconds(DateTime dateTime)
	{
		// Converts to UTC before cutting, so the minute, hour and day steps below fall on UTC
		// boundaries whatever zone the input had.
		return dateTime.withZone(DateTimeZone.UTC).withMillisOfSecond(0);
	}

	public static DateTime getNormalizedToMinutes(DateTime dateTime)
	{
		return getNormalizedToSeconds(dateTime).withSecondOfMinute(0);
	}

	public static DateTime getNormalizedToHours(DateTime dateTime)
	{
		return getNormalizedToMinutes(dateTime).withMinuteOfHour(0);
	}

	public static DateTime getNormalizedToDays(DateTime dateTime)
	{
		return getNormalizedToHours(dateTime).withHourOfDay(0);
	}

	public static DateTime getNormalizedToMinutes()
	{
		return getNormalizedToMinutes(getNow());
	}

	public static DateTime getNormalizedToHours()
	{
		return getNormalizedToHours(getNow());
	}

	public static DateTime getNormalizedToDays()
	{
		return getNormalizedToDays(getNow());
	}

	/** The hours between local time and UTC now (local minus UTC). */
	public static int getHoursOffsetFromUTC()
	{
		// Integer division truncates toward zero, so half-hour zones lose the half: a +5:30 zone
		// gives 5, a -3:30 zone gives -3.
		return DateTimeZone.getDefault().getOffset(System.currentTimeMillis()) / (3600 * 1000);
	}

	/** a minus b in milliseconds, held to the int range. */
	public static int compare(DateTime a, DateTime b)
	{
		// Clamped so that a gap of more than about 24.8 days still gives the right sign instead of
		// wrapping around in the int cast.
		long diff = a.getMillis() - b.getMillis();
		if (diff > Integer.MAX_VALUE)
			return Integer.MAX_VALUE;
		if (diff < Integer.MIN_VALUE)
			return Integer.MIN_VALUE;
		return (int) diff;
	}
}
