package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

/**
 * Drives the idle processing of an RTP session that has no client connection of its own (RTP push), at the
 * session's idle frequency.
 */
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;
	private long lastIdle = -1;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	@Override
	public void onIdle(long currentTime)
	{
		int frequency = rtpSession.getIdleFrequency();
		// Runs on the first call, and on every call when frequency is zero or less. Otherwise it
		// waits until currentTime has moved at least frequency past the last run.
		if (lastIdle >= 0 && frequency > 0 && currentTime - lastIdle < frequency)
			return;
		lastIdle = currentTime;
		rtpSession.doIdle();
	}
}
