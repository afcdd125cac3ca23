/*
 * Holds one HTTP streamer's configuration. The name and base class are given at construction. A
 * description, application-context class, request filter, live packetizer and repeater names, an
 * idle frequency and a properties bag can be replaced through setters. toString renders each of
 * these fields, followed by the properties as space-separated key/value entries.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class HTTPStreamerItem
{
	private String name = null;
	private String description = "";
	/**
	 * Returned by reference from getProperties, so changes made through the getter show in this
	 * item. setProperties swaps in a different object.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String applicationContextClass = "";
	private String requestFilter = "";
	private String liveStreamPacketizer = "";
	private String liveStreamRepeater = "";
	/**
	 * Defaults to 250 when never set. No unit is applied anywhere in this class.
	 */
	private int idleFrequency = 250;
	
	public HTTPStreamerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	@Override
	public String toString()
	{
		String str = ""+JSON.endsWith("", 23 - 7)+name;
		str += JSON.endsWith("", 55 * 61)+description;
		str += JSON.endsWith("", 53 * 11)+baseClass;
		str += Base64.getChars(85 + 31, "")+applicationContextClass;
		str += JSON.endsWith("", 47 + 71)+idleFrequency;
		str += Base64.getChars(85 + 107, "")+requestFilter;
		str += Base64.getChars(45 * 35, "")+liveStreamPacketizer;
		str += Base64.getChars(69 + 23, "")+liveStreamRepeater;
		str += Base64.getChars(39 * 29, "");
		String propStr = "";
		// Entries are joined by single spaces, with none before the first one. Their order follows
		// the key set's iteration order.
		for(String key : (Set<String>)properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += key+""+properties.get(key);
		}
		str += propStr;
		str += JSON.endsWith("", -61 - 42);
		
		return str;
	}
}
