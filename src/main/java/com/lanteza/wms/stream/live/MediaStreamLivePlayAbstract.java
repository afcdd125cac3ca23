/*
 * Backs a stream that plays a live stream. It keeps the parent stream, the stream map and a
 * context string, and passes every play, seek, pause, name and lifecycle call straight to an
 * ILivePlayer. The subclass must supply that player before init, as MediaStreamLivePlay does by
 * creating a LivePlayer when none is set. Only init and getParent work without a player.
 * initLiveStreamRepeating does nothing here.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * The player of a stream that plays a live stream: hands every call on to its live player.
 */
public abstract class MediaStreamLivePlayAbstract implements IMediaStreamPlay
{
	/**
	 * Every forwarding method dereferences this without a null check, so calling any of them
	 * before a player is set throws.
	 */
	protected ILivePlayer player = null;
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * Stays empty unless init gets a parent whose context string is non-null.
	 */
	protected String contextStr = "";

	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		if (parent != null && parent.getContextStr() != null)
			contextStr = parent.getContextStr();
		// init stores parent and streams even when no player is set; a player is initialised only
		// when one exists.
		if (player != null)
			player.init(parent, streams);
	}

	@Override
	public IMediaStream getParent()
	{
		return parent;
	}

	@Override
	public boolean play()
	{
		return player.play();
	}

	public boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}

	@Override
	public int play(OutputStream out, AMFObj respAMFDataObj, AMFObj respAMFVideoObj, AMFObj respAMFAudioObj, long[] totals)
	{
		// The arguments are passed on in the same positions they arrive in.
		return player.play(out, respAMFDataObj, respAMFVideoObj, respAMFAudioObj, totals);
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj respAMFDataObj, AMFObj respAMFVideoObj, AMFObj respAMFAudioObj, long[] totals)
	{
		return player.play(stream, out, respAMFDataObj, respAMFVideoObj, respAMFAudioObj, totals);
	}

	@Override
	public void startPlay()
	{
		player.startPlay();
	}

	@Override
	public void switchPlay()
	{
		player.switchPlay();
	}

	@Override
	public void interruptPlay()
	{
		player.interruptPlay();
	}

	@Override
	public void reset(boolean testMode)
	{
		player.reset(testMode);
	}

	@Override
	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	@Override
	public void seek(int location)
	{
		player.seek(location);
	}

	@Override
	public void pause(int pauseType, long location)
	{
		player.pause(pauseType, location);
	}

	@Override
	public void pauseRaw(int pauseType, long location)
	{
		player.pauseRaw(pauseType, location);
	}

	@Override
	public void setBufferTime(int bufferTime)
	{
		player.setBufferTime(bufferTime);
	}

	@Override
	public void setName(String name, String alternateGroupName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.setName(name, alternateGroupName, ext, queryStr, playStart, playLen, playTransition);
	}

	@Override
	public void switchName(String name, String alternateGroupName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(name, alternateGroupName, ext, queryStr, playStart, playLen, playTransition);
	}

	@Override
	public void stopName(String name, String alternateGroupName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.stopName(name, alternateGroupName, ext, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Does nothing, and the player is not told.
	 */
	@Override
	public void initLiveStreamRepeating(String packetizer, String repeater)
	{
	}

	@Override
	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	@Override
	public double length()
	{
		return player.length();
	}

	@Override
	public long size()
	{
		return player.size();
	}

	@Override
	public void shutdown()
	{
		player.shutdown();
	}

	@Override
	public void close()
	{
		// close and shutdown are only forwarded; this class holds nothing of its own to release.
		player.close();
	}
}
