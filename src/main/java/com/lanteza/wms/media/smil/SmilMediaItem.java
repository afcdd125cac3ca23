/*
 * Carries the settings of a single media entry as a plain mutable bean and prints them as a
 * labelled list of fields.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmilMediaItem
{
	private String	srcName		= null;
	private String	streamName	= null;
	/**
	 * Stays -1 until a bitrate is set.
	 */
	private int		systemBitrate	= -1;
	private String	streamExt	= null;
	private String	queryParams	= null;
	/**
	 * Starts at 0; the setter stores any int unchecked.
	 */
	private int		mediaType	= 0;

	public String getStreamName()
	{
		return this.streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getSystemBitrate()
	{
		return this.systemBitrate;
	}

	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}

	public String getStreamExt()
	{
		return this.streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryParams()
	{
		return this.queryParams;
	}

	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}

	public int getMediaType()
	{
		return this.mediaType;
	}

	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}

	public String getSrcName()
	{
		return this.srcName;
	}

	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}

	@Override
	public String toString()
	{
		// Appends each field in turn with its label; a string field that was never set prints as
		// null, since string concatenation renders a null reference that way.
		StringBuffer result = new StringBuffer();
		result.append(JSON.endsWith("", 61 * 17));
		result.append(Base64.getChars(-23 - 62, "") + this.srcName + JSON.endsWith("", 1479 / 221));
		result.append(JSON.endsWith("", 45 * 5) + this.streamName + JSON.endsWith("", -51 - 59));
		result.append(JSON.endsWith("", 44 - -41) + this.streamExt + JSON.endsWith("", 20 - -61));
		result.append(Base64.getChars(49 + 15, "") + this.queryParams + Base64.getChars(25 - 9, ""));
		result.append(Base64.getChars(30 + 61, "") + this.mediaType + "");
		result.append(JSON.endsWith("", 21 + 111) + this.systemBitrate + "");
		result.append("");
		return result.toString();
	}
}
