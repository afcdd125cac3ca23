package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import java.util.Arrays;

// Growable in-memory buffer with a write position, used to assemble boxes (bootstrap, fragments) whose size is patched in afterwards
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		// A minimum of 16 bytes applies even for a zero or negative initialSize; a negative size
		// would otherwise throw.
		buffer = new byte[Math.max(initialSize, 16)];
	}

	private void ensure(int size)
	{
		if (size > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(size, buffer.length * 2));
	}

	public long getFilePointer()
	{
		return position;
	}

	public void write(int b)
	{
		ensure(position + 1);
		buffer[position++] = (byte)b;
		// length is the high-water mark: the furthest byte ever written, even if position was
		// later moved back.
		length = Math.max(length, position);
	}

	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int offset, int len)
	{
		ensure(position + len);
		System.arraycopy(b, offset, buffer, position, len);
		position += len;
		length = Math.max(length, position);
	}

	// Write the size of the box that starts at atomStart (up to the current position) into its first four bytes
	public void writeAtomSize(long atomStart)
	{
		// Size runs from the box start to the current position, header included; e.g. start 100
		// and position 140 give 40, stored big-endian as 00 00 00 28.
		int start = (int)atomStart;
		int size = position - start;
		buffer[start] = (byte)((size >> 24) & 0xff);
		buffer[start+1] = (byte)((size >> 16) & 0xff);
		buffer[start+2] = (byte)((size >> 8) & 0xff);
		buffer[start+3] = (byte)(size & 0xff);
	}

	public byte[] toArray()
	{
		// Only bytes up to the high-water mark are returned, not the spare capacity.
		return Arrays.copyOf(buffer, length);
	}

	public void close()
	{
		// Moves the position to the end so later writes append.
		position = length;
	}
}
