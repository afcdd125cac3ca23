package com.lanteza.wms.rtp.model;

/**
 * An RTP session started to push a stream out over RTP, with the SDP that describes it.
 */
public class RTPPushPublishSession
{
	/**
	 * Both fields stay null until their setters are called.
	 */
	private RTPSession rtpSession = null;
	private String sdpData = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public String getSDPData()
	{
		return sdpData;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
