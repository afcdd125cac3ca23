/*
 * Runs as a background thread that waits for the source stream to be ready, starts an RTP pull to
 * the destination, and then watches whether output keeps flowing. It checks readiness every 100
 * ms, and after rtpStreamWaitTimeout it checks only for the media whose codecs are known before
 * giving up. After the pull starts, it passes the session to its PushPublishRTP owner. It then
 * checks the sent-message count each second and updates the owner's connection status. disconnect
 * sets a stop flag that both loops check.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

public class PushPublishRTPRunner extends Thread
{
	public static final Class<PushPublishRTPRunner>	CLASS	= PushPublishRTPRunner.class;
	public static final String						CLASSNAME	= "";

	IMediaStream srcStream;
	RTPDestination rtpDestination;
	IApplicationInstance appInstance;
	PushPublishRTP pushPublishRtp;
	long rtpStreamWaitTimeout = 5000;

	/**
	 * disconnect sets this from another thread; both loops read it on every pass.
	 */
	private Boolean stopRequested = false;
	public PushPublishRTPRunner(PushPublishRTP pushPublishRtp, RTPDestination rtpDestination)
	{
		appInstance = pushPublishRtp.getAppInstance();
		IMediaStream stream = pushPublishRtp.getSrcStream();
		// Uses the owner's source stream if there is one, otherwise finds the stream by name in
		// the application instance.
		if (stream == null)
			stream =  appInstance.getStreams().getStream(pushPublishRtp.getSrcStreamName());
		this.rtpDestination = rtpDestination;
		this.srcStream = stream;
		this.pushPublishRtp = pushPublishRtp;
		
		rtpStreamWaitTimeout = this.pushPublishRtp.getRtpStreamWaitTimeout();

	}

	public void disconnect()
	{
		stopRequested = true;
		// Also stops the pull through the owner's current session; while the thread is still
		// waiting for readiness, the flag alone ends the loop.
		RTPUtils.stopRTPPull(pushPublishRtp.getRTPPushPublishSession());
	}

	@Override
	public void run()
	{
		boolean hasAudio = true;
		boolean hasVideo = true;
		boolean streamReady = false;
		boolean streamReadyTimedOut = false;

		
		long streamReadyCheckStart = System.currentTimeMillis();
		while (true)
		{
			if (stopRequested)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 29 * 19) + srcStream.getName() + Base64.getChars(-112 + 121, "") + hasVideo + Base64.getChars(24 - 59, "") + hasAudio + "");
				break;
			}

			long waited = System.currentTimeMillis();
			streamReady = srcStream.isPublishStreamReady(hasAudio, hasVideo);
			
			// Time is measured from the start of the loop. With the default of 5000 ms, about
			// fifty 100 ms checks pass first. After that, if only a video codec id is known,
			// readiness is checked again with hasAudio false and hasVideo true.
			streamReadyTimedOut = (waited - streamReadyCheckStart) > rtpStreamWaitTimeout;
			if (streamReadyTimedOut)
			{
				hasAudio = srcStream.getPublishAudioCodecId() != -1;
				hasVideo = srcStream.getPublishVideoCodecId() != -1;
				if (hasAudio || hasVideo)
				{
					streamReady = srcStream.isPublishStreamReady(hasAudio, hasVideo);
				}
			}
			
			if (streamReady)
			{
				IApplicationInstance appInstance = srcStream.getStreams().getAppInstance();

				RTPPushPublishSession session = RTPUtils.startRTPPull(appInstance, srcStream.getName(), rtpDestination);

				// The owner may write its SDP file during this call, on this thread.
				pushPublishRtp.setRTPPushPublishSession(session);
				break;
			}
			else if (streamReadyTimedOut)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 83 + 94) + srcStream.getName() + Base64.getChars(11 * 21, "") + hasVideo + JSON.endsWith("", 101 + 20) + hasAudio + "");
				break;
			}
			else if (stopRequested == false)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 1071 / 187), e);
				}
			} else {
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(621 / 171, "") + srcStream.getName() + Base64.getChars(1 - -29, "") + hasVideo + JSON.endsWith("", 297 / 46) + hasAudio + "");
				break;
			}
		}
		
		// Status becomes true however the wait loop ended, even after a timeout or a stop. Without
		// a session the thread ends here, and with one the watch loop below corrects the status.
		boolean outputgoodConnection = true;
		pushPublishRtp.setConnectionStatus(outputgoodConnection);
		
		//check writer state and set connection
		RTPPushPublishSession session = pushPublishRtp.getRTPPushPublishSession();
		if (session != null)
		{
			long lastCheckTime = 0;
			lastCheckTime = System.currentTimeMillis();
			long lastCountValue = 0; 
			do
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(51 * 7, ""), e);
				}

				if (stopRequested)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 35 * 53) + srcStream.getName() + Base64.getChars(83 + 121, "") + hasVideo + Base64.getChars(37 - -2, "") + hasAudio + "");
					return;
				}
				else
				{
					lastCheckTime = System.currentTimeMillis();
					long sentCount = 0;
					RTPSession sess = null;
					if (session != null)
						sess = session.getRTPSession();
					if (sess != null)
						sentCount = sess.getIOPerformanceCounter().getMessagesOutCount();

					// the connection counts as good only while the sent message count keeps growing
					if (sentCount > lastCountValue)
					{
						lastCountValue = sentCount;
						lastCheckTime = System.currentTimeMillis();
						// Status is written only when it changes, so the owner's lock is taken
						// only when good and stalled swap.
						if (outputgoodConnection == false)
						{
							outputgoodConnection = true;
							pushPublishRtp.setConnectionStatus(outputgoodConnection);
						}

					} 
					else
					{
						// One check with no new messages is enough to mark the connection as
						// stalled.
						if (outputgoodConnection)
						{	
							outputgoodConnection = false;
							pushPublishRtp.setConnectionStatus(outputgoodConnection);
						}
					} 
				}
			}
			while (!stopRequested);
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 76 - 45) + srcStream.getName() + Base64.getChars(522 / 99, "") + hasVideo + Base64.getChars(-64 - 19, "") + hasAudio + "");
		}
	}
}
