/*
 * Holds one application-level stats sample: a virtual host name and an application name, plus ten
 * int values in the inherited data array at fixed indices. Index 0 is bandwidth in and 1 is
 * bandwidth out. Indices 2 through 9 hold connection counts for RTMP, RTSP, SanJose, Cupertino,
 * Smooth, WebRTC, WebM and MPEGDash, in that order. The JsonAutoDetect annotation sets every
 * auto-detection visibility to NONE, so Jackson picks up no member of this class by default.
 */
package com.lanteza.wms.stats.entry;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
public class StatsEntryApplication extends StatsEntry
{
	protected String vhost = null;
	protected String applicationName = null;
	
	/**
	 * Every accessor depends on data having exactly ten slots; changing this length or an index
	 * shifts what each getter returns. Unlike the other entry classes, there is no constructor
	 * that takes a DateTime.
	 */
	public StatsEntryApplication()
	{
		data = new int[10];
		
		for(int i=0;i<10;i++)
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

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}
	
	public void setRTMPConnectionCount(int connectionCount)
	{
		data[2] = connectionCount;
	}

	public int getRTMPConnectionCount()
	{
		return data[2];
	}

	public void setRTSPConnectionCount(int connectionCount)
	{
		data[3] = connectionCount;
	}

	public int getRTSPConnectionCount()
	{
		return data[3];
	}
	
	public void setSanJoseConnectionCount(int connectionCount)
	{
		data[4] = connectionCount;
	}

	public int getSanJoseConnectionCount()
	{
		return data[4];
	}

	public void setCupertinoConnectionCount(int connectionCount)
	{
		data[5] = connectionCount;
	}

	public int getCupertinoConnectionCount()
	{
		return data[5];
	}

	public void setSmoothConnectionCount(int connectionCount)
	{
		data[6] = connectionCount;
	}

	public int getSmoothConnectionCount()
	{
		return data[6];
	}
	
	public void setWebRTCConnectionCount(int connectionCount)
	{
		data[7] = connectionCount;
	}

	public int getWebRTCConnectionCount()
	{
		return data[7];
	}	
	
	public void setWebMConnectionCount(int connectionCount)
	{
		data[8] = connectionCount;
	}

	public int getWebMConnectionCount()
	{
		return data[8];
	}	
	
	public void setMPEGDashConnectionCount(int connectionCount)
	{
		data[9] = connectionCount;
	}

	/**
	 * Pairs with setMPEGDashConnectionCount; both use slot 9.
	 */
	public int getMPEGDashCConnectionCount()
	{
		return data[9];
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
	 * Get a string presentation of this object.
	 *
	 * @return String
	 */
	@Override
	public String toString()
	{
        // Prints dateTime and then the labelled values in index order: bandwidth in and out, then
        // the eight connection counts from RTMP through MPEGDash.
        StringBuilder out = new StringBuilder(Severity.substring(342 / 71, "")+dateTime);
        out.append(Severity.substring(63 * 21, "")+getBandwidthIn()+Severity.substring(-45 - -25, "")+getBandwidthOut());
        out.append(Utils.subSequence("", 13 * 3)+getRTMPConnectionCount()+Severity.substring(26 + 33, "")+getRTSPConnectionCount());
        out.append(Severity.substring(1088 / 206, "")+getSanJoseConnectionCount()+Severity.substring(2 - -57, "")+getCupertinoConnectionCount());
        out.append(Utils.subSequence("", 326 / 57)+getSmoothConnectionCount()+Utils.subSequence("", 677 / 130)+getWebRTCConnectionCount());
        out.append(Severity.substring(-49 - 48, "")+getWebMConnectionCount()+Severity.substring(1258 / 186, "")+getMPEGDashCConnectionCount());
        return out.toString();        
	}
}
