package com.lanteza.wms.rtp.model;

/**
 * The SDP media description that a packetizer gives for a track: payload type, attribute lines, clock rate and
 * channel count.
 */
public class RTPDescribeInfo
{
	private int sdpTypeId = 0;
	private String sdpStr = "";
	/**
	 * Clock rate defaults to 90000 ticks per second and the channel count to 1 until a packetizer
	 * sets them.
	 */
	private int timescale = 90000;
	private int channels = 1;

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
