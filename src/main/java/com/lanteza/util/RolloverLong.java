package com.lanteza.util;

/**
 * Extends a counter of a few bits that wraps (an RTP timestamp of 32 bits, an MPEG-TS PTS of 33 bits) to a
 * long that keeps counting: each new value is taken as the one nearest to the last, so a step across the
 * wrap point adds (or takes away) one turn of the counter.
 */
public class RolloverLong
{
	private long range = 0;
	private long mask = 0;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.range = 1L << bits;
		this.mask = this.range - 1;
	}

	/**
	 * Takes the next value of the counter (its low bits are used).
	 */
	public void set(long counter)
	{
		counter &= mask;
		long high = value - (value & mask);
		if (isSet)
		{
			// For 32 bits, last low value 4294967000 and new 100: diff is below -2147483648, so
			// one turn is added and value becomes 4294967396.
			long diff = counter - (value & mask);
			// A step of exactly half a turn is kept as is; the first value after construction is
			// taken without adjustment.
			if (diff < -(range / 2))
				high += range;
			else if (diff > range / 2)
				high -= range;
		}
		value = high + counter;
		isSet = true;
	}

	/**
	 * Sets the extended value itself.
	 */
	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	/**
	 * Sets the bits above the counter's bits (the number of turns, shifted into place).
	 */
	public void setHighBits(long highBits)
	{
		// The low bits of the current value stay as they are.
		this.value = (highBits - (highBits & mask)) + (this.value & mask);
	}

	public long get()
	{
		return value;
	}
}
