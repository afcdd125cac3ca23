package com.lanteza.util;

/**
 * Token bucket: a thread adds rate bytes a second to the bucket, every fill frequency milliseconds, up to
 * the maximum bucket size (one second of rate if none is set); allocations take bytes out of the bucket.
 */
public class BandwidthThrottlerTokenBased extends Thread implements IBandwidthThrottler
{
	private long rate = 0;
	private long maxBucketSize = 0;
	private int fillFrequency = 100;
	private long bucketSize = 0;
	private volatile boolean running = true;

	private long allocatedSinceMeasure = 0;
	private long measureTime = System.currentTimeMillis();
	private double throughput = 0;

	public synchronized long getByteAllocation(long requested)
	{
		long ret = Math.min(requested, bucketSize);
		// A bucket below zero, as after a negative rate or maximum, hands out 0 instead of adding
		// bytes back.
		if (ret < 0)
			ret = 0;
		bucketSize -= ret;
		allocatedSinceMeasure += ret;
		return ret;
	}

	public void run()
	{
		long lastFill = System.currentTimeMillis();
		while (running)
		{
			try
			{
				// At least 1 ms, so a fill frequency of 0 or less does not spin the loop.
				Thread.sleep(Math.max(fillFrequency, 1));
			}
			catch (InterruptedException e)
			{
				break;
			}
			long now = System.currentTimeMillis();
			synchronized(this)
			{
				long max = maxBucketSize > 0 ? maxBucketSize : rate;
				// Tokens for the time since the last fill: a rate of 64000 over 100 ms adds 6400
				// bytes.
				long added = rate * (now - lastFill) / 1000;
				// lastFill moves only when something was added, so gaps that round to 0 bytes add
				// up. At rate 5, 100 ms gives 0, but 200 ms gives 1. With no rate, the bucket is
				// still clamped to the maximum.
				if (added > 0 || rate <= 0)
				{
					bucketSize = Math.min(max, bucketSize + added);
					lastFill = now;
				}
				// Throughput is refreshed at most once a second, over the whole span since the
				// last measure.
				if (now - measureTime >= 1000)
				{
					throughput = allocatedSinceMeasure * 1000.0 / (now - measureTime);
					allocatedSinceMeasure = 0;
					measureTime = now;
				}
			}
		}
	}

	public void quit()
	{
		// interrupt wakes the sleep, so the thread ends without waiting out a fill period.
		running = false;
		interrupt();
	}

	public synchronized long getRate()
	{
		return rate;
	}

	/**
	 * Bytes a second.
	 */
	public synchronized void setRate(long rate)
	{
		this.rate = rate;
	}

	public synchronized long getMaxBucketSize()
	{
		return maxBucketSize;
	}

	public synchronized void setMaxBucketSize(long maxBucketSize)
	{
		this.maxBucketSize = maxBucketSize;
	}

	/**
	 * Milliseconds between two fills of the bucket.
	 */
	public synchronized void setFillFrequency(int fillFrequency)
	{
		this.fillFrequency = fillFrequency;
	}

	public synchronized long getBucketSize()
	{
		return bucketSize;
	}

	/**
	 * Bytes a second handed out, measured over the last second or more.
	 */
	public synchronized double getThroughput()
	{
		return throughput;
	}
}
