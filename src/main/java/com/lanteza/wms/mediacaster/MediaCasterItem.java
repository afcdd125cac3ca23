/*
 * One configured media caster definition: name, stream type, implementing class name, description,
 * properties, and connection and keep-alive timeouts. Static helpers build and split id strings
 * that combine a stream name with optional packetizer and repeater names. toString lists every
 * field and each property.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class MediaCasterItem
{
	private String name = null;
	private String description = "";
	private String streamType = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * 1000*2 = 2000 for both timeouts; MediaCaster.getIdleTimeout returns connectionTimeout.
	 */
	private int connectionTimeout = 1000*2;
	private int keepAliveTime = 1000*2;

	/**
	 * Class name that MediaCasterFactory loads by reflection.
	 */
	private String baseClass = "";
	
	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		super();
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}
	
	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Property access passes through to the shared properties object, which MediaCaster.init later
	 * copies from.
	 */
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime() {
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}
	
	/**
	 * If either the packetizer or the repeater is set, all three parts are concatenated, and Java
	 * turns a null part into the text null; otherwise the plain name is returned.
	 */
	public static String getIdString(String name, String liveStreamPacketizer, String liveStreamRepeater)
	{
		if (liveStreamPacketizer != null || liveStreamRepeater != null)
			return liveStreamPacketizer + "" + liveStreamRepeater + "" + name;
		
		return name;
	}
	
	/**
	 * idstr must not be null. The name is the text after index k. When the split gives at least
	 * two parts, the first becomes the packetizer and the second the repeater; extra parts are
	 * ignored, and with fewer both keep the MediaCasterStreamId defaults.
	 */
	public static MediaCasterStreamId parseIdString(String idstr)
	{
		MediaCasterStreamId ret = new MediaCasterStreamId();
		if (idstr.startsWith(""))
		{
			int k = idstr.indexOf("");
			ret.name = idstr.substring(k+1);
			String[] or = idstr.substring(1, k).split(Base64.getChars(1311 / 248, ""));
			if (or.length >= 2)
			{
				ret.liveStreamPacketizer = or[0];
				ret.liveStreamRepeater = or[1];
			}
		}
		else
			ret.name = idstr;
		
		return ret;
	}
	
	/**
	 * Returns its argument unchanged and uses no field of this item.
	 */
	public String idStringToName(String name)
	{
		return name;
	}
	
	@Override
	public String toString()
	{
		String ret = "" + Base64.getChars(99 - 70, "") + name;
		ret += Base64.getChars(83 - 60, "") + description;
		ret += JSON.endsWith("", -52 - 49) + baseClass;
		ret += JSON.endsWith("", 13 * 55) + streamType;
		ret += Base64.getChars(57 * 57, "") + connectionTimeout;
		ret += Base64.getChars(2 + 11, "") + keepAliveTime;
		ret += Base64.getChars(13 - 59, "");
		String propStr = "";
		// Properties appear in the key set's iteration order, separated by single spaces.
		Iterator<String> propItor = ((Set<String>) properties.keySet()).iterator();
		while(propItor.hasNext())
		{
			String keystr = propItor.next();
			if (propStr.length()>0)
				propStr += " ";
			propStr += keystr + "" + properties.get(keystr);
		}		
		ret += propStr;
		ret += JSON.endsWith("", 957 / 191);
		return ret;
	}
}
