/*
 * Describes one live caption ingest type: a name, a timed-text type string and a string property
 * bag. The item's properties are set, cleared and read through the same WMSProperties instance
 * that getProperties returns. Nothing is synchronized.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextLiveIngestTypeItem
{
	private static final Class<TimedTextLiveIngestTypeItem> itemClass = TimedTextLiveIngestTypeItem.class;

	private String name = null;
	private String timedTextType = null;
	/**
	 * Created per item and returned by reference, so changes made through getProperties are
	 * visible to getProperty and setProperty.
	 */
	private WMSProperties properties = new WMSProperties();

	public TimedTextLiveIngestTypeItem(String name, String timedTextType)
	{
		this.name = name;
		this.timedTextType = timedTextType;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTimedTextType()
	{
		return timedTextType;
	}

	public void setTimedTextType(String timedTextType)
	{
		this.timedTextType = timedTextType;
	}

	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}

	public void clearProperty(String key)
	{
		properties.remove(key);
	}

	/**
	 * Reads through getPropertyStr, so values stored under other types come back in its string
	 * form.
	 */
	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 7 + 103), Base64.getChars(932 / 236, ""), name, timedTextType);
	}
}
