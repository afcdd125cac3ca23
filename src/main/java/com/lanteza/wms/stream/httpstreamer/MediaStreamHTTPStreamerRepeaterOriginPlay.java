/*
 * A live play stream whose real player is picked only when repeating starts. init puts a
 * NullLivePlayer in place before the base init runs. initLiveStreamRepeating finds the packetizer
 * definition for the given id through the parent's application instance, vhost and packetizer
 * list, loads the repeater player class named there by reflection, stores it as player and
 * initialises it with the parent stream and stream map. Every failure keeps the placeholder and is
 * logged or skipped quietly.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	@Override
	public void init(IMediaStream stream,MediaStreamMap streams)
	{
		// Set before super.init, so player is never null during or after base initialisation, even
		// if repeating never installs a real player.
		player = new NullLivePlayer();
		super.init(stream,streams);
	}

	@Override
	public void initLiveStreamRepeating(String streamType,String id)
	{
		super.initLiveStreamRepeating(streamType,id);
		
		try
		{
			// If the application instance, vhost or packetizer list is missing, the method returns
			// without logging.
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
			if (appInstance == null)
				return;
			IVHost vhost = appInstance.getVHost();
			if (vhost == null)
				return;
			LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
			if (liveStreamPacketizerList == null)
				return;
			LiveStreamPacketizerItem liveStreamPacketizerDef = liveStreamPacketizerList.getLiveStreamPacketizerDef(id);
			if (liveStreamPacketizerDef == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.endsWith("", 14)+contextStr+JSON.endsWith("", 51)+id);
				return;
			}
			String liveRepeaterPlayerClass = liveStreamPacketizerDef.getLiveRepeaterPlayerClass();
			if (liveRepeaterPlayerClass == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.getChars(6,"")+contextStr+Base64.getChars(3,"")+liveRepeaterPlayerClass);
				return;
			}			
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(Base64.getChars(3,"")+contextStr+JSON.endsWith("", 1701)+liveRepeaterPlayerClass);
			// Holds the newly created ILivePlayer; a class that cannot be loaded, created or cast
			// to ILivePlayer is caught below, logged, and leaves this null.
			ILivePlayer liveReceiver = null;
			try
			{
				Class<?> c = Class.forName(liveRepeaterPlayerClass);
				if (c == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.endsWith("", -14)+contextStr+Base64.getChars(429,"")+liveRepeaterPlayerClass);
					return;
				}
				liveReceiver = (ILivePlayer)c.newInstance();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.getChars(87,"")+contextStr+JSON.endsWith("", 1),e);
			}
			
			if (liveReceiver == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.getChars(6,"")+contextStr+Base64.getChars(93,"")+liveRepeaterPlayerClass);
				return;				
			}
			
			// The player field changes only when creation worked; the new player is then
			// initialised with the inherited parent and streams references.
			this.player = liveReceiver;
			liveReceiver.init(parent,streams);
		}
		catch(Exception e)
		{
			// Catches any failure in the chain, including one from the new player's init, and logs
			// it instead of passing it on.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(JSON.endsWith("", 29)+contextStr+JSON.endsWith("", 1539),e);
		}
	}
}
