/*
 * A gap from startTime to endTime on one time scale. Gaps sort by startTime, so a TreeSet of them
 * iterates earliest first and keeps only one gap per start time.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public IDvrConstants.DvrTimeScale timeScale		= IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;

	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public int compareTo(DvrSpanGap item)
	{
		return (int) (startTime - item.startTime);
	}

	public String toString()
	{
		return String.format(JSON.endsWith("",13+125), startTime, endTime, timeScale);
	}
}
