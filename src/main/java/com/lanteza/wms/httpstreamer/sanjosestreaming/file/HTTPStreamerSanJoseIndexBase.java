/*
 * Base for index generators. It holds the request context that the ten-argument init stores:
 * application context and instance, stream name and extension, play window, caption request and
 * transcode setting. The no-argument init then reads the chunk duration target from properties,
 * and only its first call does so. That call dereferences appContext, so the ten-argument init
 * must run first. Subclasses read this shared state through the protected fields or the getters,
 * and setters let callers change the play window, caption request and transcode setting after
 * init.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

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

/**
*
* This class implements the IHTTPStreamerSanJoseIndex interface; this class is the base index generator class
* This class contains the base access to the application context, httpstreamer session and stream properties
*
*
*/
public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Guards the one-time property read in init(); it is cleared after the first pass.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	public final static int DEFAULT_CHUNKDURATIONTARGET = 10000;
	/**
	 * Target chunk length, 10000 by default, and overridable by the properties read in init().
	 */
	protected int chunkDurationTarget = DEFAULT_CHUNKDURATIONTARGET;
	/**
	 * Defaults to 512*130 = 66560; changed only through setMaxSMILFileSize.
	 */
	protected long maxFileSize = 512*130;
	protected long playStart=0;
	/**
	 * -1 is the default play duration, while start and seek default to 0.
	 */
	protected long playDuration=-1;
	protected long playSeek=0;
	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected boolean reloadMediaList = false;
	
	/**
	 * Pairs an integer position with a string value.
	 */
	class ABSTCacheItem
	{
		int itemIndex = 0;
		String itemValue = null;
		public ABSTCacheItem(int itemIndex, String itemValue)
		{
			this.itemIndex = itemIndex;
			this.itemValue = itemValue;
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex#init(com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext, com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession, java.lang.String, java.lang.String, java.lang.String, long, long, long, java.lang.String, java.lang.String)
	 */
	public void init(IHTTPStreamerApplicationContext ctx,IHTTPStreamerSession httpSession,String inPath,String strmExt,String streamName,long playStart,long playDuration,long playSeek,TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = ctx;
		// appInstance is taken from the context here, so a later change to the context's instance
		// is not seen.
		appInstance = ctx.getAppInstance();
		this.streamExt = strmExt;
		this.streamName = streamName;
		this.httpStreamerSession=httpSession;
		this.playStart=playStart;
		this.playDuration=playDuration;
		this.playSeek=playSeek;
		this.timedTextRequest=timedTextRequest;
		this.vodTranscodeNGRP=vodTranscodeNGRP;
	}

	/**
	 * Resolves the play alias for the current session, then drops the extension that
	 * decodeStreamExtension splits off and returns the remaining name. The cast requires
	 * appInstance to be an ApplicationInstance. If alias resolution yields null, null is returned.
	 */
	protected String adjustStreamName(String streamName)
	{
		String strmName = streamName;
		String ext = JSON.endsWith("", 19*3);
		IApplicationInstance appInstance = this.appInstance;
		// Alias resolution uses the session stored by init, so init must run first.
		strmName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(strmName, httpStreamerSession);
		if(strmName!=null)
		{
			String[] parts = ModuleUtils.decodeStreamExtension(strmName,ext);
			strmName=parts[0];
			String extension=parts[1];

			boolean hasMarker = (strmName.indexOf(JSON.endsWith("", 1413/251)) >= 0);
			int idx = strmName.indexOf("");		
			// Without the marker, cut the name at the separator
			if(!hasMarker && idx >= 0)
			{
				String suffix = strmName.substring(idx+1);
				strmName = strmName.substring(0,idx);
			}
		}
		return strmName;
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	public void init()
	{
		if (init)
		{
			WMSProperties props = appContext.getProperties();
			WMSProperties adaptiveProps = appContext.getAppInstance().getHTTPStreamerProperties();
		
			// The four reads alternate between the context properties and the instance's HTTP
			// streamer properties, each using the previous result as fallback, so the last key
			// that is present wins. For example, if only the first key is set to 6000, the target
			// becomes 6000. If the fourth key is also set to 4000, the target ends at 4000.
			chunkDurationTarget = props.getPropertyInt(Base64.getChars(401/74, ""), chunkDurationTarget);
			chunkDurationTarget = adaptiveProps.getPropertyInt(JSON.endsWith("", 534/107), chunkDurationTarget);
			chunkDurationTarget = props.getPropertyInt(JSON.endsWith("", 27*49), chunkDurationTarget);
			chunkDurationTarget = adaptiveProps.getPropertyInt(JSON.endsWith("", 814/172), chunkDurationTarget);
			
			// Later calls skip the property reads, so a property change after the first call is
			// not picked up here.
			init = false;
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex#getHttpStreamerSession()
	 */
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex#getStreamName()
	 */
	public String getStreamName()
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	
	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public  String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Returns the argument as given, with no characters altered.
	 */
	public String xmlCleanStr(String call)
	{
		return call;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}
	
	public void setPlayStart(long playStart)
	{
		this.playStart=playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public void setPlayDuration(long playDuration)
	{
		this.playDuration=playDuration;
	}
	
	public long getPlaySeek()
	{
		return playSeek;
	}
	
	public void setPlaySeek(long playSeek)
	{
		this.playSeek=playSeek;
	}
	
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest=timedTextRequest;
	}
	
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP=vodTranscodeNGRP;
	}
	
	/**
	 * Nothing in this class sets reloadMediaList, so it stays false unless a subclass assigns it.
	 */
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
	
}
