/*
 * Of all the RTSP actions the listener reports, only DESCRIBE does anything here; every other
 * callback has an empty body, so those actions get no push publish involvement.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.pushpublish.module.ModulePushPublish;
import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/**
 * Passes the DESCRIBE of an RTSP session that plays a pushed RTP stream to the push publish module, which
 * sets the multicast destination of the stream.
 */
public class PushPublishRTSPActionNotify implements IRTSPActionNotify
{
	/**
	 * Module that receives DESCRIBE calls; set once by the constructor and never changed here.
	 */
	private ModulePushPublish module = null;

	public PushPublishRTSPActionNotify(ModulePushPublish module)
	{
		this.module = module;
	}

	/**
	 * Forwards the RTP session, request and response unchanged; any change to the response is made
	 * by the module.
	 */
	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
		module.onRTPDescribe(rtpSession, req, resp);
	}

	/**
	 * Empty, like the remaining handlers below, so these actions get no extra handling from this
	 * listener.
	 */
	public void onOptions(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onSetup(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onPlay(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onPause(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onRecord(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}
}
