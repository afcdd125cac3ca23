/*
 * Writer contract: a chunk is opened with stream mode, codecs, codec info and timecodes in two
 * units, and is then fed packet holders. It is closed at a timecode and reset with resetStream.
 * The three packetize queries report which media kinds it takes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	void addToChunk(CupertinoPacketHolder holder);

	void endChunk(long timecode);

	void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	/**
	 * Gets both a millisecond-style timecode and a 90-unit one, with no rule here tying them
	 * together.
	 */
	void startChunk(int streamMode, int videoCodec, MediaCodecInfoVideo videoCodecInfo, int audioCodec, MediaCodecInfoAudio audioCodecInfo, long timecode, long timecode90);

	boolean isPacketizeAudio();

	boolean isPacketizeData();

	boolean isPacketizeVideo();

	void resetStream();
}
