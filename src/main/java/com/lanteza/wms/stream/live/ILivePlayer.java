/*
 * Declares what a live stream's player calls on the object that sends it packets.
 * MediaStreamLivePlayAbstract passes each of its own calls to one of these. NullLivePlayer
 * implements it by sending nothing: it returns 0, false or -1 and ignores the control calls.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Sends the packets of a live stream to one player.
 */
public interface ILivePlayer
{
	/**
	 * MediaStreamLivePlayAbstract.init calls this with the parent stream and stream map it was
	 * given.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap);
	/**
	 * NullLivePlayer returns 0 from both int play overloads without touching outputStream or
	 * count.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj amfObjA, AMFObj amfObjV, AMFObj amfObjD, long[] count);
	public int play(OutputStream outputStream, AMFObj amfObjA, AMFObj amfObjV, AMFObj amfObjD, long[] count);
	public boolean play(IMediaStream stream);
	public boolean play();
	public void close();
	public void resetNoLookup();
	public void reset(boolean doWait);
	public void interruptPlay();
	public void startPlay();
	public void pause(int pauseStart, long timecode);
	public void pauseRaw(int pauseStart, long timecode);
	public void seek(int offset);
	public void setBufferTime(int bufferTime);
	public void shutdown();
	public void stopName(String name, String fname, String label, String param, double start, double len, int transition);
	public void switchPlay();
	public void switchName(String name, String fname, String label, String param, double start, double len, int transition);
	public void setName(String name, String fname, String label, String param, double start, double len, int transition);
	public double length();
	public long size();
	public void updateLoggingValues();
	/**
	 * NullLivePlayer returns -1 from all three last-sent timecodes and 0 from the timecode offset
	 * and video filter.
	 */
	public long getLastSentVideoTC();
	public long getLastSentAudioTC();
	public long getLastSentDataTC();
	public long getLastTimecodeOffset();
	public int getLastVideoFilter();
}
