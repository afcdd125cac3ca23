package com.lanteza.util;

/**
 * The bit reader that codec parsers take through IBitReader.
 */
public class BitReaderFast extends BitReader
{
	/**
	 * Adds nothing to BitReader and offers only the range constructor.
	 */
	public BitReaderFast(byte[] buffer, int offset, int length)
	{
		super(buffer, offset, length);
	}
}
