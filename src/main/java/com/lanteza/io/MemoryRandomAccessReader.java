package com.lanteza.io;

/**
 * Reads media data held in a byte array (len bytes from offset) as if it were a file.
 */
public class MemoryRandomAccessReader extends RandomAccessReaderBase
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;
	private boolean isOpen = false;

	/**
	 * Keeps the caller's array itself, not a copy, so later changes to it show through reads.
	 * offset + len must lie inside it.
	 */
	public MemoryRandomAccessReader(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public void open()
	{
		isOpen = true;
	}

	public void close()
	{
		isOpen = false;
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public boolean exists()
	{
		return true;
	}

	public long length()
	{
		return len;
	}

	public long lastModified()
	{
		return 0;
	}

	public int read(byte[] b, int off, int count)
	{
		// At or past the end this answers 0, not -1.
		if (pos >= len)
			return 0;
		// Clamps to the bytes left: with len 100, pos 90 and count 32, 10 bytes are copied.
		int readLen = (int)Math.min(count, len - pos);
		System.arraycopy(buffer, offset + (int)pos, b, off, readLen);
		pos += readLen;
		return readLen;
	}
}
