package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

public class HTTPStreamerByteRange
{
	protected long rangeStart = 0;
	protected long rangeLen = -1;

	@Override
	public String toString()
	{
		return Base64.getChars(35 - 56, "")+rangeStart+"-"+(rangeLen<0?"":(rangeStart+rangeLen-1));
	}
	
	/**
	 * Returns the start byte location of the byte range
	 * 
	 * @return the start byte location
	 */
	public long getRangeStart()
	{
		return rangeStart;
	}

	/**
	 * Sets the start byte location of the byte range
	 * 
	 * @param rangeStart
	 *            the start byte location
	 */
	public void setRangeStart(long rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	/**
	 * Returns the length of the byte range
	 * 
	 * @return the length of the byte range
	 */
	public long getRangeLen()
	{
		return rangeLen;
	}

	/**
	 * Sets the length of the byte range
	 * 
	 * @param rangeLen
	 *            the length of the byte range
	 */
	public void setRangeLen(long rangeLen)
	{
		this.rangeLen = rangeLen;
	}

	/**
	 * Tests if the range overlaps with the compareRange. If it overlaps then extend this range to include the given range.
	 * 
	 * @param compareRange
	 *            the range to test this range against.
	 * 
	 * @return returns true if the range overlaps; otherwise false.
	 */
	public boolean testForOverlapAndExtend(HTTPStreamerByteRange compareRange)
	{
		boolean rangeOverlaps = false;
		HTTPStreamerByteRange range1 = null;
		HTTPStreamerByteRange range2 = null;

		// Determine the order of the ranges
		if (this == compareRange)
		{
			// a range tested against itself is not extended
			return rangeOverlaps;
		}
		else if (rangeStart <= compareRange.rangeStart)
		{
			range1 = this;
			range2 = compareRange;
		}
		else
		{
			range1 = compareRange;
			range2 = this;
		}

		// Get the end offset for the first and second ranges
		long range1End = range1.rangeLen != -1L ? range1.rangeStart + range1.rangeLen - 1L : Long.MAX_VALUE;
		long range2End = range2.rangeLen != -1L ? range2.rangeStart + range2.rangeLen - 1L : Long.MAX_VALUE;

		if (range1End >= range2.rangeStart - 1L)
		{ // first range either overlaps or is adjacent to the second range
			rangeOverlaps = true;
			
			// set this range's start to the start of the earliest range
			if (range1 != this)
			{ // testing "compareRange" against this.
				rangeStart = compareRange.rangeStart;
			}
			
			// extend to the later end offset if the length is not open ended
			long rangeEnd = Math.max(range1End, range2End);
			if (rangeEnd != Long.MAX_VALUE)
			{
				rangeLen = rangeEnd - rangeStart + 1L;
			}
			else
			{
				rangeLen = -1L;
			}
		}

		return rangeOverlaps;
	}
}
