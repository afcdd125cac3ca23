package com.lanteza.wms.mediacache.model;

/**
 * A run of cache blocks of a media item and, for a single block being read or written, its data.
 * readResult: 0 pending, 1 read done (buffer holds the data), 2 read failed.
 */
public class MediaCacheBlockPtr
{
	public long blockId = 0;
	public long blockCount = 0;
	public long blockSize = 0;
	public byte[] buffer = null;
	public long bufferOffset = 0;
	public long bufferLen = 0;
	public int readResult = 0;
	private MediaCachePendingRequestTracker pendingRequestTracker = null;

	public long getBlockId()
	{
		return blockId;
	}

	public long getBlockCount()
	{
		return blockCount;
	}

	public long getBlockSize()
	{
		return blockSize;
	}

	/**
	 * Byte offset of the first block, computed in long arithmetic; for example, blockId 3 with
	 * blockSize 65536 gives 196608.
	 */
	public long getBlockOffset()
	{
		return blockId * blockSize;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public long getBufferOffset()
	{
		return bufferOffset;
	}

	public long getBufferLen()
	{
		return bufferLen;
	}

	public int getReadResult()
	{
		return readResult;
	}

	public MediaCachePendingRequestTracker getPendingRequestTracker()
	{
		return pendingRequestTracker;
	}

	public void setPendingRequestTracker(MediaCachePendingRequestTracker pendingRequestTracker)
	{
		this.pendingRequestTracker = pendingRequestTracker;
	}
}
