/*
 * A live play stream for edge repeating that ties itself to the media caster registry. init
 * chooses the media caster type (a default that a parent stream property can override), looks up
 * its definition in the vhost's media caster list, and keeps the parent's context string for log
 * messages. startPlay and switchPlay register this player before calling the base class, and close
 * unregisters it afterwards. In every case this happens only when the parent reports media caster
 * play.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	protected String mediaCasterType = JSON.endsWith("",  423);
    protected MediaCasterItem mediaCasterDef = null;
    protected MediaCasterStreamMap mediaCasterStreams = null;
    private String streamContextStr = "";
    
	@Override
	public void init(IMediaStream parent,MediaStreamMap streams)
	{
		super.init(parent, streams);
    	
    	WMSProperties props = getParent().getProperties();
    	if (props != null)
    	{
    		mediaCasterType = props.getPropertyStr(JSON.endsWith("", 126), mediaCasterType);
    	}

    	
    	IApplicationInstance appInstance = streams.getAppInstance();
    	// Assumes the stream map has an application instance with a vhost; if either is null, a
    	// NullPointerException is thrown here.
    	mediaCasterStreams = appInstance.getMediaCasterStreams();
    	mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
    	
        if (parent != null)
        {
        	streamContextStr = parent.getContextStr();
        	if (streamContextStr == null)
        		streamContextStr = "";
        }
        
		// A missing definition is only logged; mediaCasterDef stays null and is still passed to
		// registerPlayer and unregisterPlayer later.
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.endsWith("", 363) + streamContextStr + Base64.getChars(24,"")+mediaCasterType);
		}
    }
	
	@Override
	public void startPlay()
	{
    	// Register with the media caster streams only for media caster play
    	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.getChars(-6,"")+streamContextStr+"");
    	if (getParent().isMediaCasterPlay())
    		mediaCasterStreams.registerPlayer(this,mediaCasterDef);
    	super.startPlay();
	}

	@Override
	public void switchPlay()
	{
    	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.getChars(85,"")+streamContextStr+"");
    	if (getParent().isMediaCasterPlay())
    		mediaCasterStreams.registerPlayer(this,mediaCasterDef);
    	super.switchPlay();
	}
	
	@Override
	public void close()
	{
    	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.endsWith("", 52)+streamContextStr+"");
		// The base close runs first, and the player is unregistered only after it.
		super.close();
    	if (getParent().isMediaCasterPlay())
    		mediaCasterStreams.unregisterPlayer(this,mediaCasterDef);
	}
	
}
