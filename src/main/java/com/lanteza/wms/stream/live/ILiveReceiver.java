/*
 * Declares the receiving side of a live stream. Publish code adds each packet in fragments: a
 * start call, then add calls that carry the packet's totalSize. Players read the kept packets,
 * last key frame and codec config packets back from it, and there are timecode getters for
 * received, sent and flushed state. NullLiveReceiver implements it by keeping no packets, only a
 * byte count per kind.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

/**
 * Takes the packets that are published into a live stream and keeps them for its players.
 */
public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public void resetTimecodes();
	/**
	 * In NullLiveReceiver this is fragmentLength minus the bytes of the current packet counted so
	 * far. The audio and data variants work the same way on their own counts.
	 */
	public int getVideoMissing(int fragmentLength);
	public int getDataMissing(int fragmentLength);
	public int getAudioMissing(int fragmentLength);
	public void startVideoPacket();
	/**
	 * The bytes data[offset] to data[offset+length-1] are one fragment of a packet of totalSize
	 * bytes at the given timecode. NullLiveReceiver counts only length toward totalSize.
	 */
	public void addVideoData(byte[] data, int offset, int length, int totalSize, long timecode);
	public void startDataPacket();
	public void addDataData(byte[] data, int offset, int length, int totalSize, long timecode);
	public void startAudioPacket();
	public void addAudioData(byte[] data, int offset, int length, int totalSize, long timecode);
	public int getPacketCount();
	public long getLastPacketTC();
	public long getFirstPacketTC();
	public AMFPacket getLastPacket();
	public List<AMFPacket> getPlayPackets();
	public AMFPacket getLastKeyFrame();
	public void trim();
	public void setMaximumLiveLatency(int maxLatency);
	public void setSrc(int src);
	public void shutdown();
	public void close();
	public long getMaxTimecode();
	public long getTimecodeOffset();
	public void updateLoggingValues();
	public long getLastReceivedAudioTC();
	public long getLastReceivedVideoTC();
	public long getLastReceivedDataTC();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public long getLastFlushAudioTC();
	public long getLastFlushVideoTC();
	public long getLastFlushDataTC();
	public long getLastFlushTimecode();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	/**
	 * NullLiveReceiver returns null for both codec config getters and drops any config added.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioConfig);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoConfig);
	public void flush();
	/**
	 * NullLiveReceiver answers this from the stream map by the stream's name.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName);
	public int getVideoCodecId();
	public int getAudioCodecId();
	public void setVideoCodecId(int videoCodecId);
	public void setAudioCodecId(int audioCodecId);
	/**
	 * NullLiveReceiver returns true whatever the two flags are.
	 */
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo);
	public void setMaximumPacketsPerSecond(int maxPayloadsPerSecond);
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> audioExtraData);
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> videoExtraData);
	public void addDataExtraData(Map<String, IAMFPacketExtraData> dataExtraData);
}
