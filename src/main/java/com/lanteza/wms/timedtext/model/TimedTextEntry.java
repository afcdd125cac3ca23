/*
 * One caption cue: a start and end time in milliseconds, optional text, and optional binary
 * payload tagged with a type such as CEA-608. It also carries an id, style and region references,
 * and a property bag. Times, text and binary data are set only by the constructors. The id and the
 * properties reference are read and written under the entry's own lock, which getLock exposes to
 * callers.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextEntry
{
	private static final Class<TimedTextEntry> entryClass = TimedTextEntry.class;

	public static final int BINARY_TYPE_NONE = 0;
	public static final int BINARY_TYPE_CEA608 = 1;

	protected long startTime;
	protected long endTime = -1;
	protected String text = null;
	protected byte[] binaryData = null;
	protected int binaryType = BINARY_TYPE_NONE;
	protected String id = null;
	protected String styleRef = null;
	protected String regionRef = null;

	protected WMSProperties properties = new WMSProperties();

	/**
	 * Guards id and the properties reference only; the other fields are accessed without it.
	 */
	protected Object lock = new Object();

	public TimedTextEntry(long startTime, long endTime, String text)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
	}

	/**
	 * Binary data and its type are kept only when the array is non-null and non-empty. Otherwise
	 * binaryData stays null and binaryType stays BINARY_TYPE_NONE, whatever type was passed.
	 */
	public TimedTextEntry(long startTime, long endTime, String text, int binaryType, byte[] binaryData)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
		if (binaryData != null && binaryData.length > 0)
		{
			this.binaryData = binaryData;
			this.binaryType = binaryType;
		}
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public String getText()
	{
		return text;
	}

	public int getBinaryType()
	{
		return binaryType;
	}

	public byte[] getBinaryData()
	{
		return binaryData;
	}
	
	public String getStyleRef()
	{
		return styleRef;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}

	public String getRegionRef()
	{
		return regionRef;
	}

	public void setRegionRef(String regionRef)
	{
		this.regionRef = regionRef;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		WMSProperties retv = null;
		synchronized(lock)
		{
			retv = properties; 
		}
		return retv;
	}

	public String getId()
	{
		String retv = null;
		synchronized(lock)
		{
			retv = this.id; 
		}
		return retv;
	}

	public void setId(String id)
	{
		synchronized(lock)
		{
			this.id = id; 
		}
	}

	/**
	 * Counts characters of text, not encoded bytes, and returns 0 when text is null.
	 */
	public long getSampleSize()
	{
		if (this.text != null)
			return this.text.length();
		return 0;
	}
	
	
	@Override
	public String toString()
	{
		return String.format(Base64.getChars(21 * 7, ""), Base64.getChars(-33 - 2, ""), startTime, endTime, styleRef, regionRef, binaryType, text);
	}	
}
