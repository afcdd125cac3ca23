package com.lanteza.util;

/**
 * Hands out bytes to send or write, at most as many as a rate allows.
 */
public interface IBandwidthThrottler
{
	/**
	 * Answers how many of the requested bytes may go now (0 to requested); those count as used.
	 */
	public long getByteAllocation(long requested);
}
