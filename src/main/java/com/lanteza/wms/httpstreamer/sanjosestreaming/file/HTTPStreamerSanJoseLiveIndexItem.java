/*
 * Holds the stream name and bitrate of one rendition, both set after construction, and a reference
 * to the live index passed to the constructor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

// One rendition (stream name and bitrate) of a live multi-bitrate HDS index
public class HTTPStreamerSanJoseLiveIndexItem
{
	private HTTPStreamerSanJoseLiveIndex index = null;
	private String streamName = null;
	private long bitrate = 0;

	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex index)
	{
		this.index = index;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}
