package com.lanteza.wms.mediawriter.webm;

import java.util.Arrays;

// a growing byte buffer that EBML elements are written into
public class WebMWriterOutputStream
{
	private byte[] buffer;
	private int position = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		// At least 16 bytes, so that doubling the buffer always makes real room.
		buffer = new byte[Math.max(16, initialSize)];
	}

	// moves the write position: the bytes before it stay for the caller (a packet header)
	public void setPosition(int position)
	{
		// Moving past the end grows the buffer, and skipped bytes keep what they held before, or
		// zero if newly grown. Moving back does not shrink the buffer; later writes overwrite the
		// old bytes.
		ensure(position);
		this.position = position;
	}

	public int getPosition()
	{
		return position;
	}

	private void ensure(int size)
	{
		// Grows to the larger of the needed size and double the length, so repeated small writes
		// copy rarely: a 16 byte buffer needing 20 becomes 32, and needing 40 becomes 40.
		if (size > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(size, buffer.length * 2));
	}

	public void write(int b)
	{
		ensure(position + 1);
		buffer[position++] = (byte)b;
	}

	public void write(byte[] b, int offset, int len)
	{
		ensure(position + len);
		System.arraycopy(b, offset, buffer, position, len);
		position += len;
	}

	// writes over bytes already written, at pos
	public void put(int pos, byte[] b)
	{
		// Neither grows the buffer nor moves the write position, so pos plus b.length must lie
		// within bytes already allocated.
		System.arraycopy(b, 0, buffer, pos, b.length);
	}

	// the bytes written (up to the write position): a copy of that length if trim, else the whole internal buffer
	public byte[] getBuffer(boolean trim)
	{
		// Untrimmed, this is the live array, which may be longer than the write position and is
		// replaced when the buffer grows, so later writes may not show in it.
		return trim ? Arrays.copyOf(buffer, position) : buffer;
	}
}
