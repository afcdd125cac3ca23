package com.lanteza.util;

/**
 * Long table held wholly in memory (set its data).
 */
public class FastLongDirect extends FastTypeBuffer implements IFastLongBuffer
{
	/**
	 * Nothing to index: binary search runs over the data in memory.
	 */
	public void generateIndex()
	{
	}
}
