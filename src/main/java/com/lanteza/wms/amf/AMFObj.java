package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one RTMP chunk stream (one chunk stream id) in one direction: the header fields last read or
 * sent (message size, type, stream id, timecode delta and absolute timecode) and, on the receiving side,
 * the chunks of the message being assembled.
 */
public class AMFObj
{
	/**
	 * The window, in timecode units, on each side of the 24 bit wrap used by setAbsTimecodeShort.
	 */
	public static final long TIMECODE_ROLLOVER_SLOP = 250L;

	private int id = 0;
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();
	private int byteContainerLevel = 0;
	private long chunkCounter = 0;

	public AMFObj(int id)
	{
		this.id = id;
	}

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * The timecode field of the last header: a delta, or the absolute value of a full header.
	 */
	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Sets the absolute timecode from a 24 bit header field, keeping the bits above it; passes forward over
	 * a wrap of the 24 bit field.
	 */
	public void setAbsTimecodeShort(long timecode24)
	{
		long high = absTimecode & ~0xffffffL;
		long low = absTimecode & 0xffffffL;
		timecode24 &= 0xffffffL;
		// For example, a low part of 16777200 followed by a field of 10 carries, giving 16777226.
		// A low part of 16776960 is outside the window, so the timecode goes back instead.
		if (low >= (1L << 24) - TIMECODE_ROLLOVER_SLOP && timecode24 <= TIMECODE_ROLLOVER_SLOP)
			high += 1L << 24;
		absTimecode = high | timecode24;
	}

	public void incAbsTimecode(long delta)
	{
		absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	/**
	 * True until the first header went out: that one carries all fields and an absolute timecode.
	 */
	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	/**
	 * Keeps a copy of one chunk of the message being assembled (the input buffer is reused).
	 */
	public void addChunk(byte[] buffer, int offset, int len)
	{
		// The copy is needed because the caller's buffer gets reused for the next chunk.
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	/**
	 * With size 0, the container counts as full at once.
	 */
	public boolean isByteContainerFull()
	{
		return byteContainerLevel >= size;
	}

	/**
	 * Starts a new message; a list handed out by getChunks stays as it is.
	 */
	public void clearByteContainer()
	{
		// A fresh list is made, so a list taken earlier keeps the previous message's chunks.
		chunks = new ArrayList<AMFObjChunk>();
		byteContainerLevel = 0;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}
}
