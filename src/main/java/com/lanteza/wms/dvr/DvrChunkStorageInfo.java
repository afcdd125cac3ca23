package com.lanteza.wms.dvr;

/**
 * Result of storing one chunk set: the chunk index (negative when nothing was stored) and, per track,
 * the DVR start time, packet time and UTC time of the stored chunk.
 */
public class DvrChunkStorageInfo
{
	/**
	 * -1 marks a value as not set. The no-argument constructor leaves the index at -1, which means
	 * nothing was stored.
	 */
	public long index = -1L;

	public long vDvrStartTime = -1L;
	public long vPacketTime = -1L;
	public long vUtcTime = -1L;

	public long aDvrStartTime = -1L;
	public long aPacketTime = -1L;
	public long aUtcTime = -1L;

	public long dDvrStartTime = -1L;
	public long dPacketTime = -1L;
	public long dUtcTime = -1L;

	public DvrChunkStorageInfo()
	{
	}

	public DvrChunkStorageInfo(long index)
	{
		this.index = index;
	}
}
