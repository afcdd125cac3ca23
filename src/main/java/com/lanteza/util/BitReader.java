package com.lanteza.util;

/**
 * Reads bit fields, most significant bit first, from a range of a byte array. Positions and counts are in bits.
 */
public class BitReader implements IBitReader
{
	protected byte[] buffer = null;
	protected int offset = 0;
	protected int length = 0;
	protected int pos = 0;

	public BitReader(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	/**
	 * Reads the first length bytes of the buffer.
	 */
	public BitReader(byte[] buffer, int length)
	{
		this(buffer, 0, length);
	}

	public BitReader(byte[] buffer, int offset, int length)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
	}

	/**
	 * Reads bits (0 to 32) as an unsigned number (a 32 bit field comes back in an int as is).
	 */
	public int getInt(int bits)
	{
		int ret = peekInt(bits);
		pos += bits;
		return ret;
	}

	public int peekInt(int bits)
	{
		// The whole field is checked before anything is read, so a failed read leaves pos
		// unchanged.
		if (bits < 0 || bits > 32 || pos < 0 || pos + bits > length * 8)
			throw new IndexOutOfBoundsException("bit reader: " + bits + " bits at " + pos + " of " + (length * 8));
		// Built in a long so a full 32 bit field shifts in without overflow.
		long ret = 0;
		int p = pos;
		int left = bits;
		while (left > 0)
		{
			int b = buffer[offset + (p >> 3)] & 0xff;
			int avail = 8 - (p & 7);
			int take = Math.min(avail, left);
			// Takes the unread top bits of the current byte. At bit 5 with 6 bits wanted, 3 come
			// from this byte and 3 from the next.
			ret = (ret << take) | ((b >> (avail - take)) & ((1 << take) - 1));
			p += take;
			left -= take;
		}
		return (int)ret;
	}

	/**
	 * Reads bits as a two's complement number.
	 */
	public int getIntSigned(int bits)
	{
		int ret = getInt(bits);
		// Sign extends: 3 bits holding 101 (5) give 5 - 8 = -3. A 32 bit field is already signed
		// in the int.
		if (bits > 0 && bits < 32 && (ret & (1 << (bits - 1))) != 0)
			ret -= (1 << bits);
		return ret;
	}

	public int getBit()
	{
		return getInt(1);
	}

	public void skip(int bits)
	{
		// No bounds check here. A skip past the end shows as a negative remaining, and the next
		// read throws.
		pos += bits;
	}

	/**
	 * Bits left to read (less than 0 after a skip past the end).
	 */
	public int remaining()
	{
		return length * 8 - pos;
	}

	/**
	 * Bits read or skipped so far.
	 */
	public int count()
	{
		return pos;
	}
}
