/*
 * Collects one output chunk as an ordered list of byte blocks, plus the counters and settings that
 * describe it. Callers append media bytes with addBlock, may frame each tag with addRTMPHeader
 * before the payload and addRTMPFooter after it, and finish with addMDATHeader, which puts a
 * header sized from the running total in front. The size field is the sum of the block lengths
 * added or inserted here. dataSize, the audio/video/key counters and the timing fields are
 * separate and change only through their own setters and increment methods.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	/**
	 * Blocks in order. addMDATHeader inserts at index 0, so its header comes before every block
	 * added earlier.
	 */
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Running total of block lengths, updated by addBlock and insertBlock. setSize overwrites it,
	 * and setBlockList does not recompute it.
	 */
	private int size = 0;
	private int dataSize = 0;
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;

	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	private SanJoseTSHolder metaDataHolder = null;
	private boolean fillSuccessful = true;

	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void addBlock(byte[] data, int offset, int len)
	{
		blockList.add(new LiveStreamingSanJoseBlock(data, offset, len));
		size += len;
	}

	public void insertBlock(int blockIndex, byte[] data, int offset, int len)
	{
		// Shifts the block at blockIndex and every later block one place right. blockIndex must be
		// between 0 and the current block count.
		blockList.add(blockIndex, new LiveStreamingSanJoseBlock(data, offset, len));
		size += len;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Returns the live list, so blocks added through it are not counted in size.
	 */
	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	/**
	 * dataSize is independent of size: adding or inserting blocks never changes it.
	 */
	public void incDataSize(int size)
	{
		dataSize += size;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	/**
	 * Builds an 11-byte FLV-style tag header and appends it as its own block. It holds one type
	 * byte, a 24-bit big-endian length, the timecode's low 24 bits big-endian, then its bits 24-31
	 * as an extension byte, and three zero bytes. For timecode 0x12345678 the timestamp bytes are
	 * 34 56 78 12. Lengths above 0xFFFFFF lose their high bits.
	 */
	public void addRTMPHeader(int type, int len, long timecode)
	{
		byte[] data = new byte[11];
		int offset = 0;

		data[offset + 0] = (byte) type;
		offset++;
		data[offset + 0] = (byte) (0xff & (len >> 16));
		data[offset + 1] = (byte) (0xff & (len >> 8));
		data[offset + 2] = (byte) (0xff & (len));
		offset += 3;
		data[offset + 0] = (byte) (0xff & (timecode >> 16));
		data[offset + 1] = (byte) (0xff & (timecode >> 8));
		data[offset + 2] = (byte) (0xff & (timecode >> 0));
		data[offset + 3] = (byte) (0xff & (timecode >> 24));
		offset += 4;
		data[offset + 0] = 0;
		data[offset + 1] = 0;
		data[offset + 2] = 0;
		offset += 3;
		addBlock(data, 0, data.length);
	}

	/**
	 * Appends a 4-byte big-endian trailer holding len plus the 11-byte header, so a 100-byte
	 * payload gives 111 (00 00 00 6F).
	 */
	public void addRTMPFooter(int len)
	{
		byte[] data = new byte[4];

		int offset = 0;
		len += 11;
		data[offset + 0] = (byte) (0xff & (len >> 24));
		data[offset + 1] = (byte) (0xff & (len >> 16));
		data[offset + 2] = (byte) (0xff & (len >> 8));
		data[offset + 3] = (byte) (0xff & (len));
		addBlock(data, 0, data.length);
	}

	/**
	 * Must run after every payload block is in place. The length written is the current size plus
	 * this header's 8 bytes: 1000 bytes of blocks give 1008, and insertBlock then raises size to
	 * 1008 too. Bytes 4-7 take a fixed four-byte tag.
	 */
	public void addMDATHeader()
	{
		byte[] mdatHeaderBytes = new byte[8];
		BufferUtils.intToByteArray(size + 8, mdatHeaderBytes, 0, 4);
		System.arraycopy(JSON.endsWith("", 60 - 59).getBytes(), 0, mdatHeaderBytes, 4, 4);
		insertBlock(0, mdatHeaderBytes, 0, mdatHeaderBytes.length);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}

}
