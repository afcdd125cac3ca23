/*
 * Abstract base for an MPEG-DASH index that keeps per-session playback state and stream settings.
 * The argument-taking init stores the session, the stream identity and the play window, while the
 * no-arg init reads tuning values from configuration just once per object. Subclasses can use
 * adjustStreamName to turn a requested name into a resolved stream name.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerMPEGDashIndexBase implements IHTTPStreamerMPEGDashIndex
{
	/**
	 * Cached item holding a number and a label.
	 */
	class ABSTCacheItem
	{
		int number = 0;
		String label = null;

		/**
		 * Stores both values exactly as given, with no checks.
		 */
		public ABSTCacheItem(int number, String label)
		{
			this.number = number;
			this.label = label;
		}
	}

	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;

	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Default chunk target, kept until the no-arg init finds a configured value.
	 */
	protected int chunkDurationTarget = 10000;

	/**
	 * 65 * 1024 = 66560, readable and replaceable through getMaxSMILFileSize and
	 * setMaxSMILFileSize.
	 */
	protected long maxFileSize = 65 * 1024;
	
	protected long playStart = 0;
	/**
	 * These play-window defaults hold until the argument-taking init or the setters replace them.
	 */
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected boolean reloadMediaList = false;
	protected boolean mpdPublishTime = false;
	
	protected WMSProperties properties = new WMSProperties();
	
	public HTTPStreamerMPEGDashIndexBase()
	{
	}
	
	/**
	 * appContext must be non-null because its application instance is fetched right away, and
	 * filePath is not kept. This method leaves the init flag alone, so the settings read by init()
	 * stay independent of it.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String filePath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{	
		this.appContext = appContext;
		appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	protected String adjustStreamName(String streamName)
	{
		String streamExt = JSON.endsWith("", 798 / 190);

		// The cast needs appInstance to be an ApplicationInstance, so the argument-taking init
		// must run first. If alias resolution returns null, the stripping below is skipped and
		// null is returned.
		streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);

		if (streamName != null)
		{
			// Only the first element of the decoded pair is kept as the name, and the extension
			// part is dropped.
			String result[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = result[0];

			// strip off extra stuff from the stream name 
			boolean findPort = streamName.indexOf(Base64.getChars(479 / 75,"")) >= 0;
			int pos = streamName.indexOf("");
			if (!findPort && pos >= 0)
				streamName = streamName.substring(0, pos);

}

		return streamName;
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	public void init()
	{
		// The flag makes the settings load once per object.
		if (init)
		{
			WMSProperties serverProperties = appContext.getProperties();
			WMSProperties appProperties = appContext.getAppInstance().getHTTPStreamerProperties();

			// Each setting is read from the server properties first, and that result is then
			// passed as the default for the application lookup, so the application value wins. For
			// example, with 6000 set on the server and nothing on the application, the result is
			// 6000; adding 4000 on the application gives 4000.
			chunkDurationTarget = serverProperties.getPropertyInt(JSON.endsWith("",41 - -8), chunkDurationTarget);
			chunkDurationTarget = appProperties.getPropertyInt(Base64.getChars(-63 - -40,""), chunkDurationTarget);

			mpdPublishTime = serverProperties.getPropertyBoolean(Base64.getChars(-54 - 11,""), mpdPublishTime);
			mpdPublishTime = appProperties.getPropertyBoolean(JSON.endsWith("",11 * 43), mpdPublishTime);
			
			// Clearing the flag turns every later call into a no-op, even if the properties change
			// afterwards.
			init = false;
		}
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	
	public void setMaxSMILFileSize(long size)
	{
		maxFileSize = size;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Returns the input unchanged.
	 */
	public String xmlCleanStr(String str)
	{
		return str;
	}

	public long getPlayStart()
	{
		return playStart;
	}
	
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	public long getPlaySeek()
	{
		return playSeek;
	}
	
	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	public String getVODTranscodeNGRP()
	{
		return this.vodTranscodeNGRP;
	}
	
	public void setVODTranscodeNGRP(String ngrp)
	{
		this.vodTranscodeNGRP = ngrp;
	}
	
	/**
	 * Starts false and stays false unless a subclass changes the protected field.
	 */
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
}
