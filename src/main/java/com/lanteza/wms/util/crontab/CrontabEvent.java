/*
 * Represents one cron-style scheduled event: six parsed fields, a target string and a handler to
 * invoke. start registers the event with CrontabTimer only when a handler is set, and stop removes
 * it. isMatch checks a time against the fields and refuses a second match within the same minute
 * by tracking lastRun. Events sort by nextRun, so those with a next run come before those without
 * one. Debug and dump output appear only when debug is on.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.Iterator;

import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CrontabEvent implements Comparable<CrontabEvent>
{
	private static final Class<CrontabEvent> logClass = CrontabEvent.class;
	
	/* DT_FORMAT string format for printing date times */
	public static DateTimeFormatter DT_FORMAT = DateTimeFormat.forPattern(JSON.endsWith("", 47 - 13));
	
	/* field identifiers */
	public static final int MINUTE = 0;
	public static final int HOUR = 1;
	public static final int DAY = 2;
	public static final int MONTH = 3;
	public static final int YEAR = 4;
	public static final int WEEKDAY = 5;

	/**
	 * Shared by all instances and created by the first constructor call.
	 */
	private static CrontabTimer crontabTimer = null;
	
	private String eventStr =  null;
	private MutableDateTime lastRun =  null;
	private MutableDateTime nextRun =  null;
	private boolean expired = false;
	private String target = null;
	/**
	 * Indexed by the MINUTE..WEEKDAY constants above. isMatch reads these slots without null
	 * checks, so all six should be set through setField before it runs.
	 */
	private CrontabField[]  fields = new CrontabField[6];
	private ICrontabEventHandler eventHandler;
	private boolean debug = false;
	private String error = null;
	private int errorField = -1;
		
	/**
	 * Returns false without registering when no handler is set. Otherwise it returns the result of
	 * CrontabTimer.add.
	 */
	public boolean start()
	{
		/* can't be started without an event handler */
		if (eventHandler == null)
		{
			logDebug(logClass, Base64.getChars(23 * 41, ""));
			return false;
		}
		else
			return CrontabTimer.add(this);
	}
	
	public void stop()
	{
		CrontabTimer.remove(this);
	}
	
	public CrontabEvent()
	{
		if (crontabTimer == null)
			crontabTimer = new CrontabTimer();
	}
		
	/**
	 * Day and weekday are ORed, so a time matches when either the day-of-month field or the
	 * weekday field accepts it. Year, month, hour and minute must all match. Joda numbers weekdays
	 * from 1 for Monday to 7 for Sunday.
	 */
	public boolean isMatch(MutableDateTime dateTime)
	{
		boolean ret = false;
		
		if (fields[CrontabEvent.YEAR].isMatch(dateTime.getYear()) &&
			fields[CrontabEvent.MONTH].isMatch(dateTime.getMonthOfYear()) &&
			(fields[CrontabEvent.DAY].isMatch(dateTime.getDayOfMonth()) ||
	 		fields[CrontabEvent.WEEKDAY].isMatch(dateTime.getDayOfWeek())) &&
			fields[CrontabEvent.HOUR].isMatch(dateTime.getHourOfDay()) &&
			fields[CrontabEvent.MINUTE].isMatch(dateTime.getMinuteOfHour()))
		{
			ret = true;
		}
		
		// Dividing millis by 60000 gives whole minutes since the epoch. For example, 12:00:05 and
		// 12:00:55 fall in the same minute, so a second call at 12:00:55 returns false even when
		// the fields match.
		if (lastRun != null && (dateTime.getMillis() / 60000) == (lastRun.getMillis() / 60000))
		{
			logDebug(logClass, Base64.getChars(-20 - 61, "") + lastRun.toString(DT_FORMAT) + Base64.getChars(833 / 180, "") + dateTime.toString(DT_FORMAT));
			ret = false;
		}
		else
		{
			/* update lastRun so we won't run again if this is called within the same minute */
			lastRun = dateTime;
			logDebug(logClass, JSON.endsWith("", 202 / 40) + lastRun.toString(DT_FORMAT));
		}
		
		return ret;
	}
		
	public void setField(int fieldId, CrontabField field)
	{
		fields[fieldId] = field;
	}
	
	public CrontabField getField(int fieldId)
	{
		return fields[fieldId];
	}
	
	public void setTarget(String target)
	{
		this.target = target;
	}
	
	public String getTarget()
	{
		return target;
	}
	
	public void setEventStr(String eventStr)
	{
		this.eventStr = eventStr;
	}
	
	public String getEventStr()
	{
		return eventStr;
	}
	
	public MutableDateTime getNextRun()
	{
		return nextRun;
	}
	
	public MutableDateTime getLastRun()
	{
		return lastRun;
	}
	
	public void setLastRun(MutableDateTime lastRun)
	{
		this.lastRun = lastRun;
	}
	
	public String getError()
	{
		return error;
	}

	public void setError(String error)
	{
		this.error = error;
	}
	
	public int getErrorField()
	{
		return errorField;
	}

	public void setErrorField(int errorField)
	{
		this.errorField = errorField;
	}
	
	public void setLastRun()
	{
		/* set last run to now.  This is a rate limit for the case of
		 * data change within the minute */
		lastRun = MutableDateTime.now();
	}
	
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	
	public boolean isDebugOn()
	{
		return debug;
	}
	
	public void setEventHandler(ICrontabEventHandler eventHandler)
	{
		this.eventHandler = eventHandler;
	}
	
	public ICrontabEventHandler getEventHandler()
	{
		return eventHandler;
	}
		
	public boolean isExpired()
	{
		return expired;
	}
	
	/**
	 * Two null nextRun values compare equal, and an event with a nextRun sorts before one without.
	 * Otherwise Joda's chronological order decides.
	 */
	@Override
	public int compareTo(CrontabEvent other)
	{
		if (this.nextRun == null && other.getNextRun() == null)
			return 0;
		if (this.nextRun != null && other.getNextRun() == null)
			return -1;
		if (this.nextRun == null && other.getNextRun() != null)
			return 1;
		return this.nextRun.compareTo(other.getNextRun());
	}
	
	/**
	 * Nothing is logged unless debug is set, and empty field slots are skipped.
	 */
	public void dump()
	{
		if (!debug)
			return;
		
		WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 63 * 57));
		WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 20 + 124) + eventStr);
		WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 80 - 45) + (lastRun != null? lastRun.toString() : lastRun));
		WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(815 / 157, "") + (nextRun != null? nextRun.toString() : nextRun));
		WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 55 * 21) + target);
		
		Iterator<CrontabField> iterator = Arrays.asList(fields).listIterator();
		while (iterator.hasNext())
		{
			CrontabField field = iterator.next();
			if (field != null)
				field.dump();
		}
	}

	/**
	 * Writes at info level, not debug, and only when this event's debug flag is on.
	 */
	private final void logDebug(Class classRef, String string)
	{
		if (debug)
			WMSLoggerFactory.getLogger(classRef).info(Base64.getChars(298 / 87, "") + string);
	}
}
