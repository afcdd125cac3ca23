/*
 * Measures wall-clock time since construction: the constructor records a Date and a millisecond
 * count. getTime and its variants subtract that count from the current time on each call, and the
 * string forms format either the start date or the elapsed span.
 */
package com.lanteza.util;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ElapsedTimer
{
	private Date  startDate     = null;
	private long  startMillis   = 0;

	public ElapsedTimer()
	{
		startDate   = new Date();
		startMillis = System.currentTimeMillis();
	}

	public Date getDate()
	{
		return startDate;
	}

	public String getDateString()
	{
		return formatDate(startDate);
	}

	public long getTime()
	{
		// Based on currentTimeMillis, so a change to the system clock shifts the result.
		return (System.currentTimeMillis() - startMillis);
	}

	public double getTimeSeconds()
	{
		return ((double)(getTime()) / 1000.0);
	}

	public String getTimeString()
	{
		return formatElapsed(startMillis);
	}

	private final String formatDate(Date date)
	{
		return (date == null ? Base64.getChars(61 * 19, "") : FastDateFormat.getInstance(Base64.getChars(37 + 51, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date));
	}
	
	private final String formatElapsed(long startTime)
	{
		return (startTime == 0 ? Base64.getChars(97 - 46, "") : StringUtils.stampToString(System.currentTimeMillis()-startTime));
	}

}
