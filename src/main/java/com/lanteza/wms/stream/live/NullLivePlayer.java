/*
 * Provides a live player that does nothing except remember, in init, the stream and stream map for
 * subclasses. Every play returns 0 or false without writing anything. The control calls (pause,
 * seek, names, reset, close) are empty. The timecode getters report -1, meaning nothing sent, and
 * length, size, offset and video filter are 0.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * A live player that sends nothing: the base of the live repeater players, which send their own packets.
 */
public class NullLivePlayer implements ILivePlayer
{
	/**
	 * Set only by init; nothing in this class reads them.
	 */
	protected IMediaStream stream = null;
	protected MediaStreamMap streamMap = null;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		this.stream = stream;
		this.streamMap = streamMap;
	}

	@Override
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj amfObjA, AMFObj amfObjV, AMFObj amfObjD, long[] count)
	{
		// Returns 0 without writing to outputStream or changing count.
		return 0;
	}

	@Override
	public int play(OutputStream outputStream, AMFObj amfObjA, AMFObj amfObjV, AMFObj amfObjD, long[] count)
	{
		return 0;
	}

	@Override
	public boolean play(IMediaStream stream)
	{
		// Both boolean plays return false.
		return false;
	}

	@Override
	public boolean play()
	{
		return false;
	}

	@Override
	public void close()
	{
	}

	@Override
	public void resetNoLookup()
	{
	}

	@Override
	public void reset(boolean doWait)
	{
	}

	@Override
	public void interruptPlay()
	{
	}

	@Override
	public void startPlay()
	{
	}

	@Override
	public void pause(int pauseStart, long timecode)
	{
	}

	@Override
	public void pauseRaw(int pauseStart, long timecode)
	{
	}

	@Override
	public void seek(int offset)
	{
	}

	@Override
	public void setBufferTime(int bufferTime)
	{
	}

	@Override
	public void shutdown()
	{
	}

	@Override
	public void stopName(String name, String fname, String label, String param, double start, double len, int transition)
	{
	}

	@Override
	public void switchPlay()
	{
	}

	@Override
	public void switchName(String name, String fname, String label, String param, double start, double len, int transition)
	{
	}

	@Override
	public void setName(String name, String fname, String label, String param, double start, double len, int transition)
	{
	}

	@Override
	public double length()
	{
		// length and size are both 0, as nothing is played.
		return 0;
	}

	@Override
	public long size()
	{
		return 0;
	}

	@Override
	public void updateLoggingValues()
	{
	}

	@Override
	public long getLastSentVideoTC()
	{
		// Audio, video and data last-sent timecodes all read -1.
		return -1;
	}

	@Override
	public long getLastSentAudioTC()
	{
		return -1;
	}

	@Override
	public long getLastSentDataTC()
	{
		return -1;
	}

	@Override
	public long getLastTimecodeOffset()
	{
		// The timecode offset and the last video filter read 0, not -1.
		return 0;
	}

	@Override
	public int getLastVideoFilter()
	{
		return 0;
	}
}
