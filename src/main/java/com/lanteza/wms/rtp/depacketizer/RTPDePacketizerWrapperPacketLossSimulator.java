/*
 * Wraps another depacketizer and randomly discards a configured percentage of incoming RTP and
 * RTCP packets before they reach it. Every other call passes straight to the wrapped instance, so
 * setDePacketizer must be called first. setProperties must precede init, because init reads the
 * loss percentage and log interval from the copied properties. Each packet updates shared
 * counters, and a summary with stream name and loss rate is logged at most once per interval.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Random;

public class RTPDePacketizerWrapperPacketLossSimulator implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();

	/**
	 * Seeded with the current time at construction, so drop patterns differ from run to run.
	 */
	private Random random = null;
	/**
	 * Percentage from 0 to 100: 0 forwards every packet, and 100 makes the threshold 10000, so
	 * every packet is dropped.
	 */
	private double lossPercent = 0.0;

	/**
	 * Resolution is retried on every packet until both the stream and its application instance are
	 * non-null.
	 */
	private boolean needsStreamName = true;
	private String streamName = ""; //$NON-NLS-1$
	private long packetCount = 0;
	private long droppedCount = 0;
	private long lastLogTime = -1;
	private int logIntervalMs = 10000;

	public RTPDePacketizerWrapperPacketLossSimulator()
	{
		random = new Random(System.currentTimeMillis());
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerConfig)
	{
		dePacketizer.init(rtpContext, dePacketizerConfig);
		lossPercent = properties.getPropertyDouble(Base64.getChars(3,""), lossPercent); //$NON-NLS-1$
		logIntervalMs = properties.getPropertyInt(JSON.endsWith("",961), logIntervalMs); //$NON-NLS-1$
		WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(JSON.endsWith("",525)+lossPercent); //$NON-NLS-1$ 
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		// The wrapped depacketizer gets the caller's object, while this wrapper keeps its own
		// merged copy.
		this.properties.putAll(properties);
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	@Override
	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
	}

	private final void updateStreamName(RTPTrack track)
	{
		if (needsStreamName)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamName = appInstance.getContextStr() + "" + stream.getStreamName(); //$NON-NLS-1$
					needsStreamName = false;
				}
			}
		}
	}

	private final void logLossStats()
	{
		long currentTime = System.currentTimeMillis();
		if (logIntervalMs > 0)
		{
			// The first call only records the time, so the first summary appears one interval
			// later; an interval of 0 or less disables logging.
			boolean shouldLog = lastLogTime < 0 || (currentTime - lastLogTime) > logIntervalMs;
			if (shouldLog)
			{
				boolean hadLastLog = lastLogTime >= 0;
				lastLogTime = currentTime;
				if (hadLastLog)
				{
					// Two decimals, truncated: 37 dropped of 1234 gives 299.83, then 299, then
					// 2.99. packetCount is already incremented, so it is never zero here.
					double percentLost = ((long) ((droppedCount * 10000.0 / (double) packetCount))) / 100.0;
					WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(JSON.endsWith("",1829) + streamName + Base64.getChars(33,"") + packetCount + "" + droppedCount + Base64.getChars(17,"") + percentLost + ""); //$NON-NLS-2$ //$NON-NLS-1$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			}
		}
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		updateStreamName(track);
		packetCount++;

		// Example: lossPercent 2.5 gives threshold 250, so draws 0 to 249 (250 of 10000) drop the
		// packet; digits finer than 0.01 percent are truncated.
		if (random.nextInt(10000) >= (int) (lossPercent * 100.0))
		{
			dePacketizer.handleRTPPacket(remoteAddress, track, data, offset, length);
		}
		else
		{
			droppedCount++;
		}

		logLossStats();
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		updateStreamName(track);
		// RTCP packets count toward the same totals and loss rate as RTP packets.
		packetCount++;

		if (random.nextInt(10000) >= (int) (lossPercent * 100.0))
		{
			dePacketizer.handleRTCPPacket(remoteAddress, track, data, offset, length);
		}
		else
		{
			droppedCount++;
		}

		logLossStats();
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
