/*
 * Keeps a static list of crontab events and one daemon scheduler thread, which runs a
 * CrontabRunnable over that list. add schedules a run at the next whole minute if none is marked
 * pending. reschedule clears the flag and schedules again only while events remain, so the timer
 * stops when the list is empty and the next add restarts it.
 */
package com.lanteza.wms.util.crontab;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs the started crontab events: a CrontabRunnable checks them at the start of each minute and
 * schedules the next run (reschedule). The timer runs while events are registered.
 */
public class CrontabTimer
{
	private static List<CrontabEvent> events = new CopyOnWriteArrayList<CrontabEvent>();
	private static ScheduledExecutorService scheduler = null;
	private static boolean scheduled = false;

	public static synchronized boolean add(CrontabEvent event)
	{
		if (!events.contains(event))
			events.add(event);
		if (!scheduled)
		{
			long now = System.currentTimeMillis();
			// If now is 45,000 ms into a minute, the delay is 15,000 ms. Exactly on a minute
			// boundary, it is a full 60,000 ms.
			schedule(60000L - (now % 60000L));
		}
		return true;
	}

	public static synchronized void remove(CrontabEvent event)
	{
		// A pending run is not cancelled; scheduling stops at the next reschedule that finds the
		// list empty.
		events.remove(event);
	}

	public static synchronized void reschedule(long delayMillis)
	{
		scheduled = false;
		if (events.size() > 0)
			schedule(delayMillis);
	}

	private static void schedule(long delayMillis)
	{
		// The scheduler is created on the first schedule and kept afterwards, and its daemon
		// thread does not keep the JVM alive.
		if (scheduler == null)
		{
			scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
			{
				public Thread newThread(Runnable r)
				{
					Thread thread = new Thread(r, "CrontabTimer");
					thread.setDaemon(true);
					return thread;
				}
			});
		}
		// The runnable gets the live list, which it can iterate while add and remove change it.
		scheduler.schedule(new CrontabRunnable(events), delayMillis, TimeUnit.MILLISECONDS);
		scheduled = true;
	}
}
