package com.lanteza.util;

/**
 * Int table held wholly in memory (set its data); entries are read straight from the data.
 */
public class FastIntDirect extends FastTypeBuffer implements IFastIntBuffer
{
	public int get(int index, int column)
	{
		// Each entry is entrySize bytes and each column dataSize bytes, e.g. index 2, column 1,
		// entrySize 8, dataSize 4 reads from byte 20.
		return BufferUtils.byteArrayToInt(data, index * entrySize + column * dataSize, dataSize);
	}
}
