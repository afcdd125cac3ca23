package com.lanteza.util;

/**
 * Int table read in chunks from a file (set a random access reader) or held in memory.
 */
public class FastIntBuffer extends FastTypeBuffer implements IFastIntBuffer
{
	/**
	 * Reads through the inherited getInt, so a file-backed table loads its chunks on demand.
	 */
	public int get(int index, int column)
	{
		return getInt(index, column);
	}
}
