/*
 * Chunk builder that a live packetizer feeds. startChunk opens a chunk with its codec ids, first
 * timecode, access key and CENC info, addToChunk appends packets, and endChunk closes the numbered
 * chunk.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizerChunkWriter
{
	void addToChunk(LiveStreamPacketizerPacketHolder packetHolder);

	void endChunk(long currentChunk);

	boolean isPacketizeAudio();

	boolean isPacketizeData();

	boolean isPacketizeVideo();

	boolean isValidAudioCodec(int codecId);

	boolean isValidVideoCodec(int codecId);

	void setCodecInfoAudio(MediaCodecInfoAudio cia);

	void setCodecInfoVideo(MediaCodecInfoVideo civ);

	/**
	 * The codec ids, first timecode, access key and CENC info passed here belong to the chunk
	 * being opened.
	 */
	void startChunk(int chunkType, int videoCodecId, int audioCodecId, long tcFirst, String accessKey, CencInfo origCencInfo);

	void handlePacket(IMediaStream stream, AMFPacket amfPacket);

	void startStream(IMediaStream stream);
}
