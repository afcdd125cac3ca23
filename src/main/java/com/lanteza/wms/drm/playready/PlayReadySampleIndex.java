package com.lanteza.wms.drm.playready;

/**
 * Where the sample encryption data of one movie fragment lies in the file and how to read it (with the
 * track's algorithm, IV size and key id).
 */
public class PlayReadySampleIndex extends PlayReadyTrackInfo
{
	private int flags = 0; // bit 0: key id given, bit 1: sub samples given
	/**
	 * When set, the key id comes from the fragment rather than the track.
	 */
	private boolean localKeyId = false;
	/**
	 * Byte position and length of the sample encryption data within the file.
	 */
	private long filePos = 0;
	private int size = 0;

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public boolean isLocalKeyId()
	{
		return localKeyId;
	}

	public void setLocalKeyId(boolean localKeyId)
	{
		this.localKeyId = localKeyId;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}
}
