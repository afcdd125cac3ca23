/*
 * Provides a live receiver that stores nothing. For each of audio, video and data it only counts
 * how many bytes of the current packet have arrived, and returns that count to zero once it
 * reaches the packet's totalSize. The missing methods give fragmentLength minus that count.
 * Everything else either returns an empty result (0, -1, null, an empty list, true) or does
 * nothing. The one exception is getLiveStreamPacketizer, which asks the stream map.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A live receiver that keeps no packets: it only follows how much of each fragment of audio, video and
 * data has come in. The base of the live repeater receivers, which handle the fragments themselves.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	/**
	 * Set by init. getLiveStreamPacketizer dereferences it, so init must run before that call.
	 */
	protected IMediaStream stream = null;
	/**
	 * Bytes of the current audio packet counted so far, reset to 0 when a packet completes;
	 * videoLevel and dataLevel work the same way.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	@Override
	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	@Override
	public void resetTimecodes()
	{
	}

	@Override
	public int getVideoMissing(int fragmentLength)
	{
		// The result is a raw difference with no clamp. With fragmentLength 128 it is 128 at a
		// packet start, and 128 - 200 = -72 once 200 bytes are counted.
		return fragmentLength - videoLevel;
	}

	@Override
	public int getDataMissing(int fragmentLength)
	{
		return fragmentLength - dataLevel;
	}

	@Override
	public int getAudioMissing(int fragmentLength)
	{
		return fragmentLength - audioLevel;
	}

	@Override
	public void startVideoPacket()
	{
	}

	@Override
	public void addVideoData(byte[] data, int offset, int length, int totalSize, long timecode)
	{
		// For a 300-byte packet sent as 128, 128 and 44 bytes, the level goes 128, then 256, then
		// 300 >= 300 and back to 0, ready for the next packet. If totalSize is 0, the first add
		// resets the level at once. The data, offset and timecode arguments are ignored.
		videoLevel += length;
		if (videoLevel >= totalSize)
			videoLevel = 0;
	}

	@Override
	public void startDataPacket()
	{
	}

	@Override
	public void addDataData(byte[] data, int offset, int length, int totalSize, long timecode)
	{
		// Same counting as video, on dataLevel.
		dataLevel += length;
		if (dataLevel >= totalSize)
			dataLevel = 0;
	}

	@Override
	public void startAudioPacket()
	{
	}

	@Override
	public void addAudioData(byte[] data, int offset, int length, int totalSize, long timecode)
	{
		// Same counting as video, on audioLevel.
		audioLevel += length;
		if (audioLevel >= totalSize)
			audioLevel = 0;
	}

	@Override
	public int getPacketCount()
	{
		// With no packets kept, the count is 0, the first and last timecodes are -1 and the packet
		// getters return null.
		return 0;
	}

	@Override
	public long getLastPacketTC()
	{
		return -1;
	}

	@Override
	public long getFirstPacketTC()
	{
		return -1;
	}

	@Override
	public AMFPacket getLastPacket()
	{
		return null;
	}

	@Override
	public List<AMFPacket> getPlayPackets()
	{
		// A new empty list on each call, so a caller's changes never reach this receiver.
		return new ArrayList<AMFPacket>();
	}

	@Override
	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	@Override
	public void trim()
	{
	}

	@Override
	public void setMaximumLiveLatency(int maxLatency)
	{
	}

	@Override
	public void setSrc(int src)
	{
	}

	@Override
	public void shutdown()
	{
	}

	@Override
	public void close()
	{
	}

	@Override
	public long getMaxTimecode()
	{
		// Max timecode and every received, sent and flush timecode read -1; only the timecode
		// offset reads 0.
		return -1;
	}

	@Override
	public long getTimecodeOffset()
	{
		return 0;
	}

	@Override
	public void updateLoggingValues()
	{
	}

	@Override
	public long getLastReceivedAudioTC()
	{
		return -1;
	}

	@Override
	public long getLastReceivedVideoTC()
	{
		return -1;
	}

	@Override
	public long getLastReceivedDataTC()
	{
		return -1;
	}

	@Override
	public long getLastSentAudioTC()
	{
		return -1;
	}

	@Override
	public long getLastSentVideoTC()
	{
		return -1;
	}

	@Override
	public long getLastSentDataTC()
	{
		return -1;
	}

	@Override
	public long getLastFlushAudioTC()
	{
		return -1;
	}

	@Override
	public long getLastFlushVideoTC()
	{
		return -1;
	}

	@Override
	public long getLastFlushDataTC()
	{
		return -1;
	}

	@Override
	public long getLastFlushTimecode()
	{
		return -1;
	}

	@Override
	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	@Override
	public long getLastFlushTime()
	{
		return -1;
	}

	@Override
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	@Override
	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioConfig)
	{
	}

	@Override
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	@Override
	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoConfig)
	{
	}

	@Override
	public void flush()
	{
	}

	@Override
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		// Passes false where LiveStreamPacketizerRunner passes true, so this call does not ask for
		// the packetizer to be created.
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), packetizerName, false);
	}

	@Override
	public int getVideoCodecId()
	{
		// Codec ids read -1, and the setters do not store the values they get.
		return -1;
	}

	@Override
	public int getAudioCodecId()
	{
		return -1;
	}

	@Override
	public void setVideoCodecId(int videoCodecId)
	{
	}

	@Override
	public void setAudioCodecId(int audioCodecId)
	{
	}

	@Override
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		// Always reports the stream ready, whatever checkAudio and checkVideo are.
		return true;
	}

	@Override
	public void setMaximumPacketsPerSecond(int maxPayloadsPerSecond)
	{
	}

	@Override
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> audioExtraData)
	{
	}

	@Override
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> videoExtraData)
	{
	}

	@Override
	public void addDataExtraData(Map<String, IAMFPacketExtraData> dataExtraData)
	{
	}
}
