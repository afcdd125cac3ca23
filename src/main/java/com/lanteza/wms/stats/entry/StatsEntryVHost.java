/*
 * Holds a virtual-host sample: the vhost name plus three inherited int slots, 0 for bandwidth in,
 * 1 for bandwidth out and 2 for connection count. There is only a no-argument constructor, so
 * dateTime keeps whatever default StatsEntry gives it. The Jackson annotation turns off automatic
 * detection of fields, getters, setters and creators.
 */
package com.lanteza.wms.stats.entry;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
public class StatsEntryVHost extends StatsEntry
{
	protected String vhost = null;
	
	public StatsEntryVHost()
	{
		data = new int[3];
		
		for(int i=0;i<3;i++)
			data[i] = 0;
	}

	public void setVHost(String vhost)
	{
		this.vhost = vhost;
	}

	public String getVHost()
	{
		return vhost;
	}

	/**
	 * Spelled setBandWidthIn, while its getter is getBandwidthIn; both use slot 0.
	 */
	public void setBandWidthIn(int bandwidth)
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
        // Prints dateTime and then bandwidth in, bandwidth out and connection count, each with its
        // own label.
        StringBuilder out = new StringBuilder(Utils.subSequence("", 77 - 15)+dateTime);
        out.append(Severity.substring(58 - -42, "")+getBandwidthIn()+Utils.subSequence("", 21 - -46)+getBandwidthOut()+Utils.subSequence("", 111 + 36)+getConnectionCount());
        return out.toString();        
	}
}
