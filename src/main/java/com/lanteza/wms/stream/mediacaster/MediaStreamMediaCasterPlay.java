/*
 * Lets a live-play handler serve streams pulled in by a media caster. It registers itself with the
 * application instance's media caster stream map on start and switch, and unregisters on close,
 * but only while the parent stream reports media-caster play. Playback is sent to the stream whose
 * id is built from the parent stream's name, packetizer and repeater. init must run first, since
 * it sets the stream map and definition that the other methods use.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type; init replaces it with the parent stream's property when that property
	 * is present.
	 */
	protected String mediaCasterType = Base64.getChars(25 * 19, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		
		WMSProperties props = this.getParent().getProperties();
		if(props != null)
		{
			// The current value is passed as the fallback, so a missing property keeps the default
			// type.
			mediaCasterType = props.getPropertyStr(JSON.endsWith("", -35 - -9), mediaCasterType);
		}
		
		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// A missing definition is only logged, and init goes on with a null definition.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.getChars(-22 - 33, "") + mediaCasterType);
	}
	
	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.endsWith("", 11 * 21));

		// Registration happens before the superclass starts playback.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.endsWith("", 10 + 115));

		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.switchPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.getChars(1080 / 253, ""));

		// Superclass shutdown runs before the player is unregistered.
		super.close();
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

	public int play(OutputStream out, AMFObj streamName, AMFObj start, AMFObj duration, long[] timerResetReference)
	{
		IMediaStream stream = this.getParent();
		
		// The id combines name, packetizer and repeater, so the same name with another packetizer
		// or repeater resolves to a different stream.
		String streamNameStr = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream transStream = this.getParent().getStreams().getStream(streamNameStr);
		
		// Returns 0 without playing when no stream has that id.
		return transStream == null ? 0 : super.play(transStream, out, streamName, start, duration, timerResetReference);
	}

	public boolean play()
	{
		IMediaStream stream = this.getParent();
		
		String streamNameStr = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream transStream = this.getParent().getStreams().getStream(streamNameStr);
		
		// Reports failure when no stream with that id exists.
		if(transStream == null)
			return false;

		return super.play(transStream);
	}
}
