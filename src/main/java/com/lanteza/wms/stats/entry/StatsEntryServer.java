/*
 * Holds a server-level sample in four inherited int slots. Index 0 is bandwidth in, 1 is bandwidth
 * out, 2 is connection count and 3 is heap memory. Both constructors zero the slots through
 * initData after the superclass constructor has run, and one of them also passes a DateTime on to
 * StatsEntry. The Jackson annotation turns off auto-detection of every kind of member.
 */
package com.lanteza.wms.stats.entry;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.joda.time.DateTime;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
public class StatsEntryServer extends StatsEntry
{
	/**
	 * Shared by both constructors; the array length of 4 must cover the highest index used, which
	 * is 3 for heap memory.
	 */
	private final void initData()
	{
		data = new int[4];
		
		for(int i=0;i<4;i++)
			data[i] = 0;
	}

	public StatsEntryServer()
	{
		initData();
	}
	
	public StatsEntryServer(DateTime dateTime)
	{
		super(dateTime);
		initData();
	}
	
	public void setBandwidthIn(int bandwidth)
	{
		data[0] = bandwidth;
	}

	public int getBandwidthIn()
	{
		return data[0];
	}

	public void setBandwidthOut(int bandwidth)
	{
		data[1] = bandwidth;
	}

	public int getBandwidthOut()
	{
		return data[1];
	}

	/**
	 * Heap memory uses slot 3 even though it is declared before the connection-count accessors in
	 * slot 2; the index, not the declaration order, decides where the value lives.
	 */
	public void setHeapMemory(int heapMemory)
	{
		data[3] = heapMemory;
	}

	public int getHeapMemory()
	{
		return data[3];
	}

	public void setConnectionCount(int connectionCount)
	{
		data[2] = connectionCount;
	}

	public int getConnectionCount()
	{
		return data[2];
	}

	/**
	 * Get a string presentation of this object.
	 *
	 * @return String
	 */
	@Override
	public String toString()
	{
        // Prints heap memory (slot 3) before the connection count (slot 2), so the output order
        // differs from the index order.
        StringBuilder out = new StringBuilder(Severity.substring(45 * 31, "")+dateTime);
        out.append(Utils.subSequence("", 95 - 62)+getBandwidthIn()+Severity.substring(35 * 31, "")+getBandwidthOut());
        out.append(Utils.subSequence("", 112 - 35)+getHeapMemory()+Utils.subSequence("", 60 - 34)+getConnectionCount());
        return out.toString();        
	}
}
