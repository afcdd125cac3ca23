/*
 * A packetizer is set up by init with a stream name, the packetizer's own name, the application
 * instance and its configuration item. The stream then arrives through startStream, resetStream
 * and handlePacket, each given the media stream, and shutdown ends the packetizer. The rest are
 * accessors: an id, the repeater edge state with its last sequence, and whether audio, video and
 * data packets are each packetized.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Cuts the packets of a live stream into the chunks of an HTTP streaming format.
 */
public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IMediaStream getAndSetStartStream(IMediaStream stream);
	public void shutdown();
	public boolean isActive();
	/**
	 * Receives a current time from the caller; the interface itself keeps no clock.
	 */
	public void touch(long curTime);
	public IApplicationInstance getApplicationInstance();
	public WMSProperties getProperties();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public boolean isRepeaterEdge();
	public void setRepeaterEdge(boolean isRepeaterEdge);
	public long getRepeaterLastSeqence();
	/**
	 * Audio, video and data each have their own getter and setter, so each media kind can be
	 * switched on or off alone.
	 */
	public boolean isPacketizeAudio();
	public void setPacketizeAudio(boolean packetizeAudio);
	public boolean isPacketizeVideo();
	public void setPacketizeVideo(boolean packetizeVideo);
	public boolean isPacketizeData();
	public void setPacketizeData(boolean packetizeData);
}
