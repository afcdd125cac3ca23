package com.lanteza.util;

/**
 * Reads numbers of a given count of bits, most significant bit first.
 */
public interface IBitReader
{
	/**
	 * Answers a number made of the given count of bits, the first bit read as the highest.
	 */
	public int getInt(int bits);

	public int peekInt(int bits);

	public void skip(int bits);

	public int remaining();
}
