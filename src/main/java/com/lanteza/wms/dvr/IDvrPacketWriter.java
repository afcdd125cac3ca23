package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Declares the sink that recorded packets are written to. It reports which media it can record,
 * takes codec info, and receives chunks through start, add and end calls. startChunk carries the
 * chunk id, the codec ids and the opening DVR and system times, and endChunk carries the closing
 * ones.
 */
public interface IDvrPacketWriter
{
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
	public void sendOnMetadata(long timecode, AMFPacket amfPacket);
	public void startChunk(int chunkId, int videoCodecId, int audioCodecId, long dvrTimecode0, long systemTime0);
	public void endChunk(long dvrTimecode1, long systemTimecode1);
	public void addToChunk(DvrPacketHolder packetHolder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo);
}
