package com.lanteza.wms.rtp.model;

/**
 * What a PLAY or RECORD answers: the RTP-Info header and the range that is played.
 */
public class RTPStreamPlayResult
{
	private String rtpInfo = null;
	/**
	 * Both range fields stay -1 until they are set, so -1 means no range was given.
	 */
	private double rangeStart = -1;
	private double rangeStop = -1;

	public String getRTPInfo()
	{
		return rtpInfo;
	}

	public void setRTPInfo(String rtpInfo)
	{
		this.rtpInfo = rtpInfo;
	}

	public double getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}
}
