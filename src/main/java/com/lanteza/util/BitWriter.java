package com.lanteza.util;

/**
 * Writes bit fields, most significant bit first, into a byte array from its start.
 */
public class BitWriter
{
	private byte[] buffer = null;
	private int pos = 0;

	public BitWriter(byte[] buffer)
	{
		this.buffer = buffer;
	}

	/**
	 * Writes the low bits (0 to 32) of value.
	 */
	public void putInt(int bits, int value)
	{
		// Each bit is set or cleared, so the array need not be zeroed first. Writing past its end
		// throws ArrayIndexOutOfBoundsException.
		for (int i = bits - 1; i >= 0; i--)
		{
			int mask = 0x80 >> (pos & 7);
			if (((value >>> i) & 1) != 0)
				buffer[pos >> 3] |= mask;
			else
				buffer[pos >> 3] &= ~mask;
			pos++;
		}
	}
}
