package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table of int entries (rows of columns), held in memory or read in chunks from a file.
 */
public interface IFastIntBuffer
{
	/**
	 * Answers the given column of entry index; index runs from 0 to length() - 1.
	 */
	public int get(int index, int column);

	/**
	 * Count of entries.
	 */
	public int length();

	public void setName(String name);

	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setData(byte[] data);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader randomAccessReader);

	public void setRandomAccessReaderStartPos(long randomAccessReaderStartPos);

	public void setTotalSize(int totalSize);

	public void allocateBuffer();
}
