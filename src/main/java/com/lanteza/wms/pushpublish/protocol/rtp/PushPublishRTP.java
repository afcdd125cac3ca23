/*
 * Configures one RTP push-publish target for a source stream and starts and stops the thread that
 * feeds it. load takes known keys out of the parameter map and passes them to setters. The setters
 * keep the shared hostname and port in step with the separate audio and video hosts and ports, and
 * turn singleStreamAV off when audio and video start to differ. connect builds an RTPDestination
 * from those fields and starts a PushPublishRTPRunner, which later passes the RTP session back
 * through setRTPPushPublishSession. That call may write an SDP file into the directory that init
 * resolved, and disconnect stops the runner and may delete that file.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PushPublishRTP extends PushPublishBase
{
	public static final Class<PushPublishRTP>	CLASS						= PushPublishRTP.class;
	public static final String					CLASSNAME					= "";

	public static final String					SDPFILEEXTENSION			= "";

	/**
	 * init replaces this default with the application instance's property, then with this target's
	 * own property, then expands variables in the result.
	 */
	private String								sdpDirectory				= JSON.endsWith("", 242 / 79);

	/**
	 * The runner thread sets this once the source stream is ready; it is null before then and
	 * again after disconnect.
	 */
	protected RTPPushPublishSession				rtpPushPublishSession		= null;

	/**
	 * True means one host and port carry both audio and video; the audio and video host or port
	 * setters turn it off when the two destinations differ.
	 */
	protected boolean							singleStreamAV				= true;
	/**
	 * -1 means no port is set yet; connect treats any value not above zero as missing.
	 */
	protected int								audioPort					= -1;
	protected int								videoPort					= -1;
	protected String							audioHost;
	protected String							videoHost;
	protected boolean							isRTPWrapped				= false;
	protected boolean							writeSDPFiles				= true;
	protected boolean							removeSDPFiles				= true;
	protected RTPDestination					mRtpDestination;
	String										hostType;
	/**
	 * Used when setTimeToLive gets text that is not a number.
	 */
	private int									timeToLive					= 63;
	/**
	 * Milliseconds the runner waits for the source stream to be ready before it checks again using
	 * only the codecs it has seen so far; the runner copies it when it is built.
	 */
	private long								rtpStreamWaitTimeout		= 5000L;

	/**
	 * -1 until the first session arrives, then 0; each resetConnection after that adds one. For
	 * example, a session is set and then two resets happen, so getMessagesFailedCount reports 2.
	 */
	private long								failedMessageCount			= -1L;
	private long								sentCountBase				= 0L;

	/**
	 * Guarded by lock because the runner thread writes it and other callers read it through
	 * isConnected.
	 */
	private boolean								connectionStatus			= false;

	PushPublishRTPRunner						rtpRunner					= null;
	protected Object							lock						= new Object();

	public PushPublishRTP()
	{
		pushPublishType = 2;
	}

	@Override
	public void init(IApplicationInstance appInst, String streamName, IMediaStream stream, HashMap<String, String> auth, HashMap<String, String> query, boolean bOnDemand)
	{
		super.init(appInst, streamName, stream, auth, query, bOnDemand);

		// Variables that expandEnvironmentVariables can put into the directory path: the vhost
		// name, the vhost home path, the application name and the instance name.
		Map<String, String> map = new HashMap<String, String>();
		map.put(Base64.getChars(50 - -61, ""), appInst.getVHost().getName());
		map.put(JSON.endsWith("", 14 - -29), appInst.getVHost().getHomePath());
		map.put(Base64.getChars(45 * 37, ""), appInst.getApplication().getName());
		map.put(Base64.getChars(901 / 252, ""), appInst.getName());
		// Each lookup keeps the current value as its default, so the more specific setting wins.
		// Expansion runs last, so either setting may contain variables.
		sdpDirectory = appInst.getProperties().getPropertyStr(JSON.endsWith("", 11 * 25), sdpDirectory);
		sdpDirectory = properties.getPropertyStr(JSON.endsWith("", 29 * 19), sdpDirectory);
		sdpDirectory = SystemUtils.expandEnvironmentVariables(sdpDirectory, map);
	}

	@Override
	public void connect()
	{
		try
		{
			sentCountBase = 0L;

			mRtpDestination = new RTPDestination();
			mRtpDestination.setHostType(hostType);
			mRtpDestination.setTTL(timeToLive);
			mRtpDestination.setName(dstStreamName);

			// A single destination is used when singleStreamAV is set, or when the audio and video
			// ports are equal and both fields refer to the same host object. Otherwise audio and
			// video each get their own host and port.
			if (singleStreamAV || (audioPort == videoPort && audioHost == videoHost))
			{
				// The first pair with a non-empty host and a positive port wins, checked in this
				// order: shared, audio, video. For example, with port 0, a set audioHost and
				// audioPort 5004, the audio pair is used.
				if (hostname.length() > 0 && port > 0)
				{
					mRtpDestination.setHost(hostname);
					mRtpDestination.setStreamPort(port);
				}
				else if (audioHost.length() > 0 && audioPort > 0)
				{
					mRtpDestination.setHost(audioHost);
					mRtpDestination.setStreamPort(audioPort);
				}
				else if (videoHost.length() > 0 && videoPort > 0)
				{
					mRtpDestination.setHost(videoHost);
					mRtpDestination.setStreamPort(videoPort);
				}
				else
				{
					// This only logs; the runner still starts with a destination that has no host
					// or port.
					WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(83 - 23, ""));
				}

			}
			else
			{
				mRtpDestination.setAudioHost(audioHost);
				mRtpDestination.setAudioPort(audioPort);
				mRtpDestination.setVideoHost(videoHost);
				mRtpDestination.setVideoPort(videoPort);
			}
			mRtpDestination.setRTPWrapped(isRTPWrapped);

			// Waiting for the stream and starting the session happen on the runner thread, so
			// connect returns at once.
			rtpRunner = new PushPublishRTPRunner(this, mRtpDestination);
			rtpRunner.start();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 18 - 53), e);
		}

	}

	/**
	 * Deletes any existing file at the path and creates missing parent directories, then writes
	 * the SDP text in the platform default charset. Errors from delete or mkdirs only print a
	 * stack trace in debug mode. A null sdp makes the write throw, and that is logged like any
	 * other write error.
	 */
	private final void writeSDPFile(File sdpFileName, String sdp)
	{
		RandomAccessFile raf = null;
		try
		{
			if (sdpFileName.exists())
			{
				try
				{
					sdpFileName.delete();
				}
				catch (Exception e)
				{
					if (pushPublishStreamDebug)
						e.printStackTrace();
				}
			}
			File directory = sdpFileName.getParentFile();
			if (directory != null)
			{
				if (directory.exists() == false)
				{
					try
					{
						directory.mkdirs();
					}
					catch (Exception e)
					{
						if (pushPublishStreamDebug)
							e.printStackTrace();
					}
				}
			}
			raf = new WowzaRandomAccessFile(sdpFileName, Base64.getChars(59 * 13, ""));
			raf.write(sdp.getBytes());

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 417 / 71), e);
		}

		// Closing sits in its own block so the handle is still released after a failed write.
		try
		{
			if (raf != null)
			{
				raf.close();
				raf = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 59 * 37), e);
		}
	}

	@Override
	public void disconnect()
	{
		try
		{
			// Teardown happens only after the runner has delivered a session. Clearing both
			// references lets the next connect start from nothing.
			if (rtpPushPublishSession != null && rtpRunner != null)
			{
				rtpRunner.disconnect();
				rtpPushPublishSession = null;
				rtpRunner = null;
				sentCountBase = 0;

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 514 / 88), e);
		}

		// This path must be built exactly as in setRTPPushPublishSession, or the SDP file written
		// there is left behind.
		if (writeSDPFiles == true && removeSDPFiles == true)
		{
			String rtpDstStreamName = "" + mRtpDestination.getName();
			File sdpFileName = new File(sdpDirectory + "" + FileUtils.streamNameToValidFilename(getSrcStreamName()) + rtpDstStreamName + JSON.endsWith("", 741 / 236));
			try
			{
				if (sdpFileName.exists())
					sdpFileName.delete();
			}
			catch (Exception e2)
			{

			}
		}

	}

	@Override
	public void resetConnection()
	{
		// After the first session, each reset counts as one failure; while the counter is still -1
		// it stays -1.
		disconnect();
		connect();
		failedMessageCount = (failedMessageCount == -1L ? -1L : failedMessageCount + 1);
	}

	public void resetConnection(int waitForTime)
	{
		disconnect();
		// A positive waitForTime delays connect on a new single-thread scheduler. The failure
		// count below is updated at once, before that delayed connect runs.
		if (waitForTime > 0)
			Executors.newSingleThreadScheduledExecutor().schedule(new Runnable()
			{
				@Override
				public void run()
				{
					connect();
				}
			}, waitForTime, TimeUnit.MICROSECONDS);
		else
			connect();
		failedMessageCount = (failedMessageCount == -1L ? -1L : failedMessageCount + 1);
	}

	public RTPPushPublishSession getRTPPushPublishSession()
	{
		return rtpPushPublishSession;
	}

	/**
	 * The runner thread calls this after the RTP pull has started. If SDP writing is on, it
	 * rewrites the session's SDP with the destination's details and saves it under the cleaned-up
	 * source name followed by the destination name.
	 */
	public void setRTPPushPublishSession(RTPPushPublishSession session)
	{
		rtpPushPublishSession = session;
		failedMessageCount = failedMessageCount == -1L ? 0L : failedMessageCount;

		if (writeSDPFiles)
		{
			String sdp = rtpPushPublishSession.getSDPData();
			if (sdp != null)
				sdp = RTPUtils.updateSDPDestination(mRtpDestination, sdp);
			String streamIndex = "";
			String rtpDstStreamName = "" + mRtpDestination.getName();
			File sdpFileName = new File(sdpDirectory + "" + FileUtils.streamNameToValidFilename(getSrcStreamName()) + rtpDstStreamName + JSON.endsWith("", 143 / 45));
			writeSDPFile(sdpFileName, sdp);
		}
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public void setAppInstance(IApplicationInstance appInst)
	{
		appInstance = appInst;
	}

	@Override
	public String getSrcStreamName()
	{
		return srcStreamName;
	}

	@Override
	public void setSrcStreamName(String value)
	{
		if (value == null)
			return;

		srcStreamName = value;
	}

	public boolean isSingleStreamAV()
	{
		return singleStreamAV;
	}

	public void setSingleStreamAV(boolean singleStreamAV)
	{
		this.singleStreamAV = singleStreamAV;
	}
	
	public void setSingleStreamAV(String singleStreamAV)
	{
		this.singleStreamAV = Boolean.parseBoolean(singleStreamAV);
	}
	
	@Override
	public String getHostname()
	{
		return hostname;
	}

	@Override
	public void setHost(String host)
	{
		if (host == null)
			return;

		// Sets the shared host and both per-media hosts together; a later setAudioHost or
		// setVideoHost with a different value is what separates them.
		hostname = host;
		videoHost = hostname;
		audioHost = hostname;
	}

	@Override
	public void setPort(int p)
	{
		// Sets all three ports together; unlike setAudioPort it accepts values that are zero or
		// below.
		port = p;
		videoPort = port;
		audioPort = port;
	}

	@Override
	public void setPort(String p)
	{
		if (p == null)
			return;

		port = getNumberFromString(p);
		videoPort = port;
		audioPort = port;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		// Values of zero or below are ignored; this overload, unlike the String one, leaves
		// singleStreamAV as it is.
		if (audioPort > 0)
			this.audioPort = audioPort;
	}

	public String getAudioHost()
	{
		return audioHost;
	}

	public void setAudioHost(String audioHost)
	{
		if (audioHost == null)
			return;

		this.audioHost = audioHost;
		// Compared with the video host ignoring case. A difference turns singleStreamAV off, but a
		// match never turns it back on.
		if (this.audioHost.equalsIgnoreCase(videoHost) == false)
			setSingleStreamAV(false);
	}

	public String getVideoHost()
	{
		return videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		if (videoHost == null)
			return;

		this.videoHost = videoHost;
		if (videoHost.equalsIgnoreCase(audioHost) == false)
			setSingleStreamAV(false);
	}

	public void setAudioPort(String p)
	{
		if (p == null)
			return;

		int tempPort = getNumberFromString(p);
		// Any positive port turns singleStreamAV off, even if it equals the other port.
		if (tempPort > 0)
		{
			setSingleStreamAV(false);
			this.audioPort = tempPort;
		}
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(String p)
	{
		if (p == null)
			return;

		int tempPort = getNumberFromString(p);
		if (tempPort > 0)
		{
			setSingleStreamAV(false);
			this.videoPort = tempPort;
		}
	}

	public boolean isRTPWrapped()
	{
		return this.isRTPWrapped;
	}

	public void setRTPWrapped(String wrapped)
	{
		if (wrapped == null)
			return;

		this.isRTPWrapped = Boolean.parseBoolean(wrapped);
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		if (hostType != null)
			this.hostType = hostType;
	}

	public void setTimeToLive(String ttl)
	{
		if (ttl == null)
			return;

		try
		{
			// A value that does not parse falls back to 63 rather than keeping the earlier value.
			timeToLive = Integer.parseInt(ttl);
		}
		catch (NumberFormatException e)
		{
			timeToLive = 63;
			if (pushPublishStreamDebug)
				e.printStackTrace();
		}
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	@Override
	public void load(HashMap<String, String> paramsMap)
	{
		// Each key below is taken out of paramsMap after the base class has handled the map.
		// Missing keys give null, which every setter here ignores.
		super.load(paramsMap);

		setHostType(PushPublishUtils.removeMapString(paramsMap, JSON.endsWith("", 36 - 34)));

		// The wrapped flag is read from several keys in turn; the last key present wins because
		// each call overwrites the flag.
		setRTPWrapped(paramsMap.remove(JSON.endsWith("", 1064 / 190)));
		setRTPWrapped(paramsMap.remove(Base64.getChars(7 + 19, "")));
		setRTPWrapped(paramsMap.remove(Base64.getChars(7 - -10, "")));
		setRTPWrapped(paramsMap.remove(JSON.endsWith("", 94 + 49)));
		setRTPWrapped(PushPublishUtils.removeMapString(paramsMap, JSON.endsWith("", 33 + 37)));

		setSingleStreamAV(PushPublishUtils.removeMapString(paramsMap, Base64.getChars(1204 / 224, "")));
		setSrcStreamName(PushPublishUtils.removeMapString(paramsMap, JSON.endsWith("", 22 - -23)));
		setTimeToLive(PushPublishUtils.removeMapString(paramsMap, Base64.getChars(117 + 89, "")));
		// The video host is set before the audio host, so setAudioHost compares against the newly
		// loaded video host.
		setVideoHost(PushPublishUtils.removeMapString(paramsMap, Base64.getChars(247 / 56, "")));
		setAudioHost(PushPublishUtils.removeMapString(paramsMap, Base64.getChars(-31 + 37, "")));
		setVideoPort(PushPublishUtils.removeMapString(paramsMap, Base64.getChars(-58 + 127, "")));
		setAudioPort(PushPublishUtils.removeMapString(paramsMap, JSON.endsWith("", 703 / 116)));
		setRtpStreamWaitTimeout(PushPublishUtils.removeMapString(paramsMap, JSON.endsWith("", 57 * 11)));
	}

	public long getRtpStreamWaitTimeout()
	{
		return rtpStreamWaitTimeout;
	}

	public void setRtpStreamWaitTimeout(String writeTimeout)
	{
		if (writeTimeout == null)
			return;

		// The runner copies this only when it is built, so a change takes effect at the next
		// connect.
		this.rtpStreamWaitTimeout = getNumberFromString(writeTimeout);
	}

	public void setRtpStreamWaitTimeout(long writeTimeout)
	{
		this.rtpStreamWaitTimeout = writeTimeout;
	}

	@Override
	public IPushPublishSession createPushPublishSession()
	{
		IPushPublishSession session = new PushPublishSessionRTP();
		// Links the new session back to this target so it can reach the destination settings.
		session.setPushPublishImpl(this);
		return session;
	}

	@Override
	public String getContextStr()
	{
		String context = "";
		// Chooses the destination in the same order as connect: separate audio and video when they
		// are split, otherwise the first usable pair. If none qualifies, it logs and returns the
		// starting value.
		if (!singleStreamAV && (audioPort != videoPort || audioHost != videoHost))
			context = JSON.endsWith("", 51 - 26) + audioHost + "" + audioPort + Base64.getChars(74 + 45, "") + JSON.endsWith("", 109 - 17) + videoHost + "" + videoPort;
		else if (hostname.length() > 0 && port > 0)
			context = JSON.endsWith("", 40 - 60) + hostname + "" + port;
		else if (audioHost.length() > 0 && audioPort > 0)
			context = JSON.endsWith("", 81 + 63) + audioHost + "" + audioPort;
		else if (videoHost.length() > 0 && videoPort > 0)
			context = Base64.getChars(-85 + 114, "") + videoHost + "" + videoPort;
		else
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 722 / 178));
		return context;
	}

	public RTPDestination getmRtpDestination()
	{
		return mRtpDestination;
	}

	@Override
	public Boolean isConnected()
	{
		Boolean cStatus = false;
		synchronized (lock)
		{
			cStatus = connectionStatus;
		}
		return cStatus;
	}

	public void setConnectionStatus(Boolean cStatus)
	{
		synchronized (lock)
		{
			connectionStatus = cStatus;
		}
	}

	@Override
	public long getMessagesAttemptedCount()
	{
		long sentCount = 0;
		RTPSession session = null;
		// Reads the live sent-message count from the RTP session's counter; it is 0 while there is
		// no session or no RTP session.
		if (rtpPushPublishSession != null)
			session = rtpPushPublishSession.getRTPSession();

		if (session != null)
			sentCount = session.getIOPerformanceCounter().getMessagesOutCount();

		return sentCount;
	}

	@Override
	public long getMessagesRetriedCount()
	{
		return 0L;
	}

	@Override
	public long getMessagesFailedCount()
	{
		return failedMessageCount > 0 ? failedMessageCount : 0;
	}
}
