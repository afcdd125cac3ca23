/*
 * Performs one scheduler tick. It tests every CrontabEvent in the list against one timestamp taken
 * at the start and calls each matching event's handler on this thread. It then asks CrontabTimer
 * to run again at the next whole minute.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.List;

import org.joda.time.MutableDateTime;

public class CrontabRunnable implements Runnable
{
	private static final Class<CrontabRunnable> logClass = CrontabRunnable.class;
	protected List<CrontabEvent> list = null;
 	
	public CrontabRunnable(List<CrontabEvent> list)
	{
		super();
		this.list = list;
	}

	public void run()
	{
		CrontabEvent event;
		ICrontabEventHandler eventHandler;
		boolean verbose = false;
		
		// All events are tested against this single timestamp, so every event sees the same minute
		// however long the handlers take.
		MutableDateTime currentTime = MutableDateTime.now();
		if (verbose)
			WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(759, "") + currentTime.toString(CrontabEvent.DT_FORMAT));

		for (Iterator<CrontabEvent> itrCronEvents = list.iterator(); itrCronEvents.hasNext();)
		{
			event = itrCronEvents.next();
			// After the loop, verbose holds the debug flag of the last event in the list, or false
			// for an empty list. That flag decides the closing log.
			verbose = event.isDebugOn();
			if (event.isMatch(currentTime))
			{
				eventHandler = event.getEventHandler();
				if (eventHandler != null)
				{
					eventHandler.onCronEvent(event);
				}
			}
		}

		// The delay is measured from after the handlers finish. For example, at 12:00:45.300 the
		// floor is 12:00:00, adding one minute gives 12:01:00, and the delay is 14700 ms. If a
		// handler runs past a minute boundary, that minute is never checked.
		MutableDateTime updatedTime = MutableDateTime.now();
		long now = updatedTime.getMillis();
		updatedTime.minuteOfDay().roundFloor();
		updatedTime.addMinutes(1);
		long millisecondsUntulNextMinute = updatedTime.getMillis() - now;
		if (millisecondsUntulNextMinute < 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(-56 - -22, ""));
			millisecondsUntulNextMinute = 1;
		}
		
		if (verbose)
			WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(-51 - -29, "") + millisecondsUntulNextMinute + JSON.endsWith("", 45+126));
		
		CrontabTimer.reschedule(millisecondsUntulNextMinute);
	}
}
