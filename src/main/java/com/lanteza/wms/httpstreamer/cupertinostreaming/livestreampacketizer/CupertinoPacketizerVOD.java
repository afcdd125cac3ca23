/*
 * fillChunk writes one chunk in a fixed order: a stream header, optional ID3 data blocks, then
 * media. For media, video packets become TS blocks at once. Audio packets wait in a buffer that is
 * flushed before each emitted video packet, when the buffer reaches audioGroupCount, and at the
 * end. This keeps the blocks in input order. The four settings fields are instance state read on
 * every call, and the inherited counters reset in init and, if enabled, at the start of each
 * chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.List;

// Builds the chunks of on-demand streams (MPEG-TS or packed audio) from the packets a media reader hands over
public class CupertinoPacketizerVOD extends CupertinoPacketizerLive
{
	/**
	 * Added to 90-tick-per-millisecond timestamps; by the divide-by-90 rule in
	 * CupertinoPacketHolder, 900000 ticks is 10000 ms.
	 */
	public static final long TSOFFSET = 900000L;

	/**
	 * Audio packets buffered before a flush. A value of 0 or 1 flushes each audio packet on its
	 * own, since the size check is at least.
	 */
	private int audioGroupCount = 3;
	/**
	 * When false, counters reset only in init, so they carry across chunks filled by the same
	 * packetizer.
	 */
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = false;

	public void init()
	{
		resetCounters();
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, CupertinoStreamingRendition rendition, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3Frames, ID3Frames extendedId3Frames, ICupertinoEncryptor encryptor, boolean isAdaptiveMedia)
	{
		int streamMode = chunk.getStreamMode();
		// A chunk with mode 0 or below, or any chunk when TS is forced, is written as TS;
		// otherwise its MP3, AAC or AC3 mode is kept for packed audio.
		if (streamMode <= 0 || packetizeAllStreamsAsTS)
			streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
		boolean isTS = (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS);
		long tsOffset = addTSOffset ? TSOFFSET : 0L;

		// Set before any block of this chunk is produced, so every block below is made after the
		// switch to this encryptor.
		setEncryptor(encryptor);
		if (onChunkStartResetCounter)
			resetCounters();

		// The chunk's codec info is replaced by the index's, whatever was on the chunk before.
		chunk.setCodecInfoAudio(index.getCodecInfoAudio());
		chunk.setCodecInfoVideo(index.getCodecInfoVideo());

		// A codec below 0 means the track is absent. An audio-only rendition drops video, and a
		// video-only or key-frame-only rendition drops audio. So a key-frame-only rendition keeps
		// video, drops audio and skips non-key frames below.
		boolean includeVideo = videoCodec >= 0 && (rendition == null || !rendition.isAudioOnly());
		boolean includeAudio = audioCodec >= 0 && (rendition == null || (!rendition.isVideoOnly() && !rendition.isKeyFrameOnly()));
		boolean keyFrameOnly = rendition != null && rendition.isKeyFrameOnly();

		// Worked case: no packets and a chunk start of 4000 ms gives 360000, or 1260000 with the
		// offset on. Packet timecodes get the offset only later in the loop, so it is added here
		// once.
		long startTimecode90 = (packets.size() > 0 ? packets.get(0).getTimecode90() : chunk.getStartTimecode() * 90L) + tsOffset;

		if (isTS)
		{
			// An excluded track is passed as codec -1 so the header leaves it out; a null header
			// adds no block.
			byte[] header = getTSHeader(includeVideo ? videoCodec : -1, index.getCodecInfoVideo(), includeAudio ? audioCodec : -1, index.getCodecInfoAudio(), encryptor);
			if (header != null)
				chunk.addBlock(header, 0, header.length);
		}
		else
		{
			// Packed audio mode starts with an ID3 tag header; unlike the TS branch, there is no
			// null check here.
			byte[] header = CupertinoTransportStreamUtils.getAudioID3TagHeader(startTimecode90, audioCodec, index.getCodecInfoAudio(), encryptor);
			chunk.addBlock(header, 0, header.length);
		}

		// The extended frames are written only for adaptive media and always after the plain
		// frames.
		if (isEnableDataEvents())
		{
			addDataBlock(chunk, streamMode, id3Frames, startTimecode90);
			if (isAdaptiveMedia)
				addDataBlock(chunk, streamMode, extendedId3Frames, startTimecode90);
		}

		List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
		for (CupertinoPacketHolder holder : packets)
		{
			// Holders without a packet are skipped silently and contribute nothing to counts.
			if (holder.getPacket() == null)
				continue;
			// The shift is written into the caller's holder object, not a copy.
			holder.setTimecode90(holder.getTimecode90() + tsOffset);
			int type = holder.getPacket().getType();
			// FLV tag types: 9 is video, 8 is audio. Video is handled only in TS mode, so packed
			// audio modes drop all video packets.
			if (type == 9 && includeVideo && isTS)
			{
				// Codec config packets are passed to videoCodecConfigIngest and never become
				// blocks or counts.
				if (FLVUtils.isVideoCodecConfig(holder.getPacket().getFirstByte(), holder.getPacket().getSecondByte()))
				{
					videoCodecConfigIngest(holder.getPacket());
					continue;
				}
				boolean isKey = FLVUtils.isVideoKeyFrame(holder.getPacket());
				if (keyFrameOnly && !isKey)
					continue;
				// Pending audio is flushed first so audio received before this frame lands ahead
				// of it in the chunk.
				addAudioGroup(chunk, streamMode, audioGroup);
				byte[] data = videoPacketToTS(holder);
				// Counts and data size grow only when conversion returns data; a null result drops
				// the frame without trace.
				if (data != null)
				{
					chunk.addBlock(data, 0, data.length);
					chunk.incVideoCount();
					if (isKey)
						chunk.incVideoKeyCount();
					chunk.incDataSize(holder.getPacket().getSize());
				}
			}
			else if (type == 8 && includeAudio)
			{
				audioGroup.add(holder);
				// E.g. with the default of 3, the third buffered audio packet triggers a flush
				// even with no video between.
				if (audioGroup.size() >= audioGroupCount)
					addAudioGroup(chunk, streamMode, audioGroup);
			}
		}
		// Flushes any remainder; with no audio left this is a no-op.
		addAudioGroup(chunk, streamMode, audioGroup);
	}

	/**
	 * Picks the encoder by stream mode; only the TS form uses the timestamp. Null or empty frames
	 * add nothing.
	 */
	private void addDataBlock(LiveStreamPacketizerCupertinoChunk chunk, int streamMode, ID3Frames id3Frames, long timecode90)
	{
		if (id3Frames == null || id3Frames.getSize() <= 0)
			return;
		byte[] data = null;
		switch (streamMode)
		{
			case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
				data = dataPacketsToMP3(id3Frames);
				break;
			case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
				data = dataPacketsToAAC(id3Frames);
				break;
			case LiveStreamPacketizerCupertino.STREAMMODE_AC3:
				data = dataPacketsToAC3(id3Frames);
				break;
			default:
				data = dataPacketsToTS(id3Frames, timecode90);
				break;
		}
		if (data != null)
			chunk.addBlock(data, 0, data.length);
	}

	private void addAudioGroup(LiveStreamPacketizerCupertinoChunk chunk, int streamMode, List<CupertinoPacketHolder> audioGroup)
	{
		if (audioGroup.isEmpty())
			return;
		// The buffer is copied and then cleared, so the caller's list is empty on return even if
		// conversion yields nothing.
		List<CupertinoPacketHolder> holders = new ArrayList<CupertinoPacketHolder>(audioGroup);
		audioGroup.clear();
		byte[] data = null;
		switch (streamMode)
		{
			case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
				data = audioPacketsToMP3(holders);
				break;
			case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
				data = audioPacketsToAAC(holders);
				break;
			case LiveStreamPacketizerCupertino.STREAMMODE_AC3:
				data = audioPacketsToAC3(holders);
				break;
			default:
				data = audioPacketsToTS(holders);
				break;
		}
		// Audio count and data size are raised once per holder, but only when a block was
		// produced.
		if (data != null)
		{
			chunk.addBlock(data, 0, data.length);
			for (CupertinoPacketHolder holder : holders)
			{
				chunk.incAudioCount();
				chunk.incDataSize(holder.getPacket().getSize());
			}
		}
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	public void setAddTSOffset(boolean addTSOffset)
	{
		this.addTSOffset = addTSOffset;
	}
}
