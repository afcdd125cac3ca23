/*
 * Contract for a stream's player. init binds it to its parent stream and the stream map. Names are
 * then set, switched or stopped, and play calls drive the output. Seek, pause, buffer time and
 * reset calls control it, and length and size can be queried.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

/**
 * The player of a stream: sends what the stream plays to its client.
 */
public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	public boolean play();
	public int play(OutputStream out, AMFObj respAMFDataObj, AMFObj respAMFVideoObj, AMFObj respAMFAudioObj, long[] totals);
	public void startPlay();
	public void switchPlay();
	public void interruptPlay();
	public void reset(boolean testMode);
	public void resetNoLookup();
	public void seek(int location);
	public void pause(int pauseType, long location);
	public void pauseRaw(int pauseType, long location);
	public void setBufferTime(int bufferTime);
	/**
	 * In MediaStreamFilePlay, start and length arrive in seconds and are turned into milliseconds
	 * on the playlist node.
	 */
	public void setName(String name, String alternateGroupName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String name, String alternateGroupName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void stopName(String name, String alternateGroupName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void initLiveStreamRepeating(String packetizer, String repeater);
	public void updateLoggingValues();
	public double length();
	public long size();
	public void shutdown();
	public void close();
}
