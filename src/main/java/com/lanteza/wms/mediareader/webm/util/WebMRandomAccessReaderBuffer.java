package com.lanteza.wms.mediareader.webm.util;

// reads EBML data (element ids, variable length sizes, numbers) from bytes [offset, end) of a buffer
public class WebMRandomAccessReaderBuffer
{
	private final byte[] data;
	private final int end;
	private int pos;

	public WebMRandomAccessReaderBuffer(byte[] data, int offset, int end)
	{
		this.data = data;
		this.pos = offset;
		// Clamped so that no read can pass the array's end.
		this.end = Math.min(end, data.length);
	}

	public int getPosition()
	{
		return pos;
	}

	public void setPosition(int pos)
	{
		this.pos = pos;
	}

	public int getEnd()
	{
		return end;
	}

	public boolean hasMore()
	{
		return pos < end;
	}

	private int readByte()
	{
		if (pos >= end)
			throw new IndexOutOfBoundsException("EBML data ends at " + end);
		// Masked so that bytes come back as 0..255.
		return data[pos++] & 0xFF;
	}

	// an element id, with its length marker bits kept (as written: 0xAE, 0x4282, 0x1A45DFA3)
	public int readId()
	{
		int first = readByte();
		// The count of leading zeros in the first byte, plus one, gives the length. For example,
		// 0x1A (0001 1010) gives 4. A zero byte gives 9.
		int len = Integer.numberOfLeadingZeros(first) - 24 + 1;
		if (len > 4)
			throw new IllegalArgumentException("bad EBML id");
		int id = first;
		for (int i = 1; i < len; i++)
			id = (id << 8) | readByte();
		return id;
	}

	// a variable length size without its marker bit; -1 for the reserved "unknown size"
	public long readSize()
	{
		int first = readByte();
		int len = Integer.numberOfLeadingZeros(first) - 24 + 1;
		if (len > 8)
			throw new IllegalArgumentException("bad EBML size");
		// Drops the marker bit. For example, 0x81 is 1, and 0x40 0x02 is 2.
		long value = first & (0xFF >> len);
		// All value bits set, such as 0xFF alone, marks the unknown size.
		boolean allOnes = value == (0xFF >> len);
		for (int i = 1; i < len; i++)
		{
			int b = readByte();
			allOnes &= b == 0xFF;
			value = (value << 8) | b;
		}
		return allOnes ? -1 : value;
	}

	/**
	 * Big-endian. A length of 0 gives 0.
	 */
	public long readUnsigned(int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | readByte();
		return value;
	}

	// a 4 or 8 byte IEEE float
	public double readFloat(int len)
	{
		if (len == 4)
			return Float.intBitsToFloat((int)readUnsigned(4));
		if (len == 8)
			return Double.longBitsToDouble(readUnsigned(8));
		// Other lengths are skipped and read as 0.0.
		pos += len;
		return 0.0;
	}

	public byte[] readBytes(int len)
	{
		if (len < 0 || pos + len > end)
			throw new IndexOutOfBoundsException("EBML element runs past the data");
		byte[] ret = new byte[len];
		System.arraycopy(data, pos, ret, 0, len);
		pos += len;
		return ret;
	}
}
