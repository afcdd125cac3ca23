package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;

/**
 * splice_time(): time_specified_flag, then (if set) the 33 bit PTS of the splice point.
 */
public class SpliceTime
{
	public static final int INVALID = -1;

	public boolean timeSpecified = false;
	public long ptsTime = INVALID;

	public SpliceTime(ByteBuffer bb)
	{
		int b = bb.get() & 0xff;
		timeSpecified = (b & 0x80) != 0;
		if (timeSpecified)
			ptsTime = ((long)(b & 0x01) << 32) | (bb.getInt() & 0xffffffffL);
	}

	public String toString()
	{
		return timeSpecified ? "pts_time:" + ptsTime : "pts_time:none";
	}
}
