/*
 * Holds a machine-level sample in three inherited int slots: 0 for CPU usage, 1 for memory and 2
 * for disk. Both constructors run the superclass constructor first and then initData, so data is
 * replaced with a fresh zeroed array of three. The DateTime constructor passes the time on to
 * StatsEntry.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.joda.time.DateTime;

public class StatsEntryMachine extends StatsEntry
{
	/**
	 * Called from both constructors so that the slot count is defined in one place.
	 */
	private final void initData()
	{
		data = new int[3];
		
		for(int i=0;i<3;i++)
			data[i] = 0;
	}

	public StatsEntryMachine()
	{
		initData();
	}
	
	public StatsEntryMachine(DateTime dateTime)
	{
		super(dateTime);
		initData();
	}
	
	public void setCPUUsage(int usage)
	{
		data[0] = usage;
	}

	public int getCPUUsage()
	{
		return data[0];
	}
	
	public void setMemoryUsage(int usage)
	{
		data[1] = usage;
	}

	public int getMemoryUsage()
	{
		return data[1];
	}
	
	public void setDiskUsage(int usage)
	{
		data[2] = usage;
	}

	public int getDiskUsage()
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
        // Prints dateTime followed by CPU, memory and disk usage, each after its own label.
        StringBuilder out = new StringBuilder(Utils.subSequence("", 12 - 49)+dateTime);
        out.append(Utils.subSequence("", 82 + 104)+getCPUUsage()+Severity.substring(31 * 7, "")+getMemoryUsage()+Utils.subSequence("", 60 + 51)+getDiskUsage());
        return out.toString();        
	}
}
