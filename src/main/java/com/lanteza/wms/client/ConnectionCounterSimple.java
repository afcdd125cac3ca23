/*
 * Keeps connection statistics: running totals of accepted and rejected connections, the number of
 * accepted connections still open, per-reason rejection counts, and the latest accept, reject and
 * disconnect moments, each held both as a Date and as a millisecond stamp. The three mutators and
 * every public getter lock the instance monitor, so each call reads or writes a consistent set of
 * fields. String getters render Dates through FastDateFormat with the system default zone and
 * locale, and render stamps as time elapsed since the event.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	private long total=0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Reject reasons index this array directly, so only 0 and 1 are accepted; any other reason
	 * throws ArrayIndexOutOfBoundsException in incrementReject and in the per-reason getters.
	 */
	private long[] rejectCounts = new long[2];
	private long current=0;
	private Date lastConnectAcceptedTime = null;
	/**
	 * A stamp of 0 means the event has not happened yet; formatStamp returns its placeholder
	 * string for that case.
	 */
	private long lastConnectAcceptedStamp = 0L;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0L;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0L;
	/**
	 * Sized to match rejectCounts, because reset walks all three per-reason arrays using
	 * rejectCounts.length as the bound.
	 */
	private Date[] lastConnectRejectedByReasonTimes = new Date[2];
	private long[] lastConnectRejectedByReasonStamps = new long[2];
	
	public ConnectionCounterSimple()
	{
		super();
		// New arrays already hold zeros and nulls, so this leaves the same values in place.
		reset();
	}
	
	private final void reset()
	{
		for(int i=0; i<rejectCounts.length; i++)
		{
			rejectCounts[i] = 0;
			lastConnectRejectedByReasonTimes[i] = null;
			lastConnectRejectedByReasonStamps[i] = 0;
		}
	}

	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date now, long nowMillis) 
	{
		synchronized(this)
		{
			lastConnectAcceptedTime = now;
			lastConnectAcceptedStamp = nowMillis;
			total++;
			totalAccepted++;
			// current rises only here and falls only in decrement with wasAccepted true, so it
			// stays balanced only if each accepted connection is later reported once that way.
			current++;
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date now, long nowMillis) 
	{
		synchronized(this)
		{
			lastConnectRejectedTime = now;
			lastConnectRejectedStamp = nowMillis;
			lastConnectRejectedByReasonTimes[reason] = now;
			lastConnectRejectedByReasonStamps[reason] = nowMillis;
			rejectCounts[reason]++;
			total++;
			totalRejected++;
		}
	}

	@NoMBean
	public void decrement(ConnectionHolder holder, boolean wasAccepted, Date now, long nowMillis) 
	{
		synchronized(this)
		{
			lastDisconnectTime = now;
			lastDisconnectStamp = nowMillis;
			// Rejected connections never raised current, so a disconnect after a reject only
			// updates the last-disconnect fields.
			if (wasAccepted)
				current--;
		}
	}

	public synchronized long getCurrent() 
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString() 
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime() 
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString() 
	{
		return formatTime(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString() 
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime() 
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString() 
	{
		return formatTime(lastConnectRejectedTime);
	}

	@Override
	public synchronized String getLastConnectRejectedByReasonStampString(int reason) 
	{
		return formatStamp(lastConnectRejectedByReasonStamps[reason]);
	}

	@Override
	public synchronized long getLastConnectRejectedByReasonStamp(int reason) 
	{
		return lastConnectRejectedByReasonStamps[reason];
	}

	@Override
	public synchronized Date getLastConnectRejectedByReasonTime(int reason) 
	{
		return lastConnectRejectedByReasonTimes[reason];
	}

	@Override
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason) 
	{
		return formatTime(lastConnectRejectedByReasonTimes[reason]);
	}

	public synchronized String getLastDisconnectStampString() 
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime() 
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString() 
	{
		return formatTime(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}
	
	private final String formatTime(Date t)
	{
		// A null Date returns a fixed placeholder string; otherwise the pattern from
		// Base64.getChars is applied in the system default time zone and locale.
		return (t==null ? JSON.endsWith("", 5*43) : FastDateFormat.getInstance(Base64.getChars(54+35, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(t));
	}
	
	private final String formatStamp(long stamp)
	{
		// The result is an age, not a clock time: an event stamped at 1000 ms and read at 61000 ms
		// passes 60000 to stampToString.
		return (stamp == 0 ? Base64.getChars(33+58, "") : StringUtils.stampToString(System.currentTimeMillis() - stamp));
	}
}
