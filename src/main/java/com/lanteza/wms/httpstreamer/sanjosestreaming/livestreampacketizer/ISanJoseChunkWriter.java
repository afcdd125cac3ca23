/*
 * Declares the sink that builds HDS chunks. startChunk opens a chunk for a media index, two tracks
 * and a timecode, addToChunk appends packets, and endChunk closes the chunk at a timecode. Codec
 * info, metadata and the packetize flags control what is written, and resetStream restarts the
 * stream.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	void addToChunk(SanJosePacketHolder packetHolder);

	void endChunk(long timecode);

	void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	void setMetaData(SanJosePacketHolder packetHolder);

	void startChunk(int mediaIndex, int trackA, int trackB, long timecode);

	boolean isPacketizeAudio();

	boolean isPacketizeData();

	boolean isPacketizeVideo();

	void resetStream();
}
