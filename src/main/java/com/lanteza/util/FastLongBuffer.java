package com.lanteza.util;

/**
 * Long table read in chunks from a file (set a random access reader).
 */
public class FastLongBuffer extends FastTypeBuffer implements IFastLongBuffer
{
	/**
	 * Indexes the first entry of each chunk of the file, for binary search.
	 */
	public void generateIndex()
	{
		// Delegates to the inherited long index builder; the in-memory variant needs no index.
		generateLongIndex();
	}
}
