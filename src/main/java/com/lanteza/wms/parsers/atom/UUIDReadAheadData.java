/*
 * Holds start times and durations as parallel arrays and formats each pair for debugging.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class UUIDReadAheadData
{
	public long[] startTimes;
	public long[] durations;
	

	public UUIDReadAheadData(long[] startTimes,long[] durations)
	{
		this.startTimes=startTimes;
		this.durations=durations;
	}
	
	public String toString()
	{
		String rval=Base64.getChars(410/106, "");
		// Index i reads both arrays, so durations needs at least as many entries as startTimes.
		for(int i=0;i<startTimes.length;i++)
		{
			rval+=String.format(JSON.endsWith("", -21 - -3), startTimes[i],durations[i]);
		}
		return rval;
	}
}
