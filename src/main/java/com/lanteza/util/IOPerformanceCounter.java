/*
 * Keeps running totals of messages and bytes in, out and lost, plus file bytes, all changed under
 * the object's lock by the increment methods or by addDifference, which adds the growth of another
 * counter between two snapshots. The rate getters share one window: a call at least RATE_INTERVAL
 * after the last refresh recomputes all five rates from the growth of the totals over that window,
 * and calls in between return the stored rates.
 */
package com.lanteza.util;

/**
 * Counts messages and bytes in and out (and lost, and read from files) and gives their rates per second,
 * measured over the time between two readings of a rate that lie at least a second apart.
 */
public class IOPerformanceCounter implements Cloneable
{
	/**
	 * Shortest window, in milliseconds, over which rates are recomputed; calls closer together
	 * reuse the last rates.
	 */
	private static final long RATE_INTERVAL = 1000;

	private long messagesInCount = 0;
	private long messagesInBytes = 0;
	private long messagesOutCount = 0;
	private long messagesOutBytes = 0;
	private long messagesLossCount = 0;
	private long messagesLossBytes = 0;
	private long fileInBytes = 0;
	private long fileOutBytes = 0;

	/**
	 * Start of the current rate window, so any rate read in the first second after construction is
	 * 0.
	 */
	private long rateTime = System.currentTimeMillis();
	/**
	 * Totals at the start of the window, in getRate's index order: 0 messages in, 1 bytes in, 2
	 * messages out, 3 bytes out, 4 file bytes out.
	 */
	private long[] rateTotals = new long[5];
	private double[] rates = new double[5];

	public synchronized long incrementMessagesIn(long bytes)
	{
		return incrementMessagesIn(bytes, 1);
	}

	public synchronized long incrementMessagesIn(long bytes, long count)
	{
		messagesInCount += count;
		messagesInBytes += bytes;
		return messagesInBytes;
	}

	public synchronized long incrementMessagesOut(long bytes)
	{
		return incrementMessagesOut(bytes, 1);
	}

	public synchronized long incrementMessagesOut(long bytes, long count)
	{
		messagesOutCount += count;
		messagesOutBytes += bytes;
		return messagesOutBytes;
	}

	public synchronized long incrementMessagesLoss(long bytes, long count)
	{
		messagesLossCount += count;
		messagesLossBytes += bytes;
		return messagesLossBytes;
	}

	public synchronized long incrementFileIn(long bytes)
	{
		fileInBytes += bytes;
		return fileInBytes;
	}

	/**
	 * Adds what newer counted beyond older (older may be null: counts from zero).
	 */
	public void addDifference(IOPerformanceCounter newer, IOPerformanceCounter older)
	{
		// Both snapshots are taken before this lock is held, so another counter's lock is never
		// held together with this one, and each difference comes from one consistent snapshot.
		IOPerformanceCounter base = older == null ? new IOPerformanceCounter() : older.clone();
		newer = newer.clone();
		synchronized(this)
		{
			messagesInCount += newer.messagesInCount - base.messagesInCount;
			messagesInBytes += newer.messagesInBytes - base.messagesInBytes;
			messagesOutCount += newer.messagesOutCount - base.messagesOutCount;
			messagesOutBytes += newer.messagesOutBytes - base.messagesOutBytes;
			messagesLossCount += newer.messagesLossCount - base.messagesLossCount;
			messagesLossBytes += newer.messagesLossBytes - base.messagesLossBytes;
			fileInBytes += newer.fileInBytes - base.fileInBytes;
			fileOutBytes += newer.fileOutBytes - base.fileOutBytes;
		}
	}

	public synchronized IOPerformanceCounter clone()
	{
		try
		{
			IOPerformanceCounter ret = (IOPerformanceCounter)super.clone();
			// The arrays are cloned so that the copy's rate state is separate from this counter's.
			ret.rateTotals = rateTotals.clone();
			ret.rates = rates.clone();
			return ret;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public synchronized long getMessagesInCount()
	{
		return messagesInCount;
	}

	public synchronized long getMessagesInBytes()
	{
		return messagesInBytes;
	}

	public synchronized long getMessagesOutCount()
	{
		return messagesOutCount;
	}

	public synchronized long getMessagesOutBytes()
	{
		return messagesOutBytes;
	}

	public long getMessagesInCountRate()
	{
		return (long)getRate(0);
	}

	public double getMessagesInBytesRate()
	{
		return getRate(1);
	}

	public long getMessagesOutCountRate()
	{
		return (long)getRate(2);
	}

	public double getMessagesOutBytesRate()
	{
		return getRate(3);
	}

	public double getFileOutBytesRate()
	{
		return getRate(4);
	}

	private synchronized double getRate(int index)
	{
		long now = System.currentTimeMillis();
		long elapsed = now - rateTime;
		long[] totals = {messagesInCount, messagesInBytes, messagesOutCount, messagesOutBytes, fileOutBytes};
		if (elapsed >= RATE_INTERVAL)
		{
			for (int i = 0; i < totals.length; i++)
				rates[i] = (totals[i] - rateTotals[i]) * 1000.0 / elapsed;
			rateTotals = totals;
			rateTime = now;
		}
		return rates[index];
	}
}
