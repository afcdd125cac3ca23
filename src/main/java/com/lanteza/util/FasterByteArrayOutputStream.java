/*
 * Keeps the output as an ordered run of segments: the closed ones in buffers, then the open part
 * of current from currentStart to currentPos. Copying writes fill current, which is swapped for a
 * larger array when full. A referenced write first closes the open part, so the order of writes
 * holds. size counts both kinds of bytes, and toByteArray and getBuffers walk the same segments.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Unsynchronized byte output in memory. Copied bytes go to a growing array; bytes written by reference are
 * kept as they are, between the copied parts, so nothing is copied twice.
 */
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	private static final int DEFAULT_SIZE = 1024;

	private List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
	private byte[] current = null;
	/**
	 * Start of the open part of current; the bytes before it already belong to a closed segment
	 * and are not written again before reset.
	 */
	private int currentStart = 0;
	private int currentPos = 0;
	private int size = 0;

	public FasterByteArrayOutputStream()
	{
		this(DEFAULT_SIZE);
	}

	public FasterByteArrayOutputStream(int initialSize)
	{
		this.current = new byte[Math.max(initialSize, 16)];
	}

	public void write(int b)
	{
		ensureCapacity(1);
		current[currentPos++] = (byte)b;
		size++;
	}

	public void write(byte[] buf)
	{
		write(buf, 0, buf.length);
	}

	public void write(byte[] buf, int offset, int len)
	{
		ensureCapacity(len);
		System.arraycopy(buf, offset, current, currentPos, len);
		currentPos += len;
		size += len;
	}

	public void write(byte[] buf, int offset, int len, boolean isReference)
	{
		if (!isReference)
		{
			write(buf, offset, len);
			return;
		}
		// Closing first keeps the bytes copied before this call ahead of the referenced ones.
		closeCurrent();
		// slice makes offset the buffer's position 0; the caller's array is held, not copied.
		buffers.add(ByteBuffer.wrap(buf, offset, len).slice());
		size += len;
	}

	/**
	 * Only buf, offset and len are used: the bytes are copied and len is answered.
	 */
	public int write(byte[] buf, int offset, int len, int messageOffset, int callId, int playId)
	{
		write(buf, offset, len);
		return len;
	}

	/**
	 * Flattens everything into one array, encrypts it in place, then makes that array the only
	 * segment; the current array is kept for later writes.
	 */
	public void encrypt(IRTMPEncrypt rtmpEncrypt, boolean skipFirstByte)
	{
		byte[] data = toByteArray();
		int start = skipFirstByte ? 1 : 0;
		if (data.length > start)
			rtmpEncrypt.encrypt(data, start, data.length - start);
		reset();
		buffers.add(ByteBuffer.wrap(data));
		size = data.length;
	}

	public int size()
	{
		return size;
	}

	/**
	 * Drops all segments, referenced arrays included, and reuses the current array from its start.
	 */
	public void reset()
	{
		buffers.clear();
		currentStart = 0;
		currentPos = 0;
		size = 0;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[size];
		int pos = 0;
		for (ByteBuffer buffer : segments())
		{
			int len = buffer.remaining();
			buffer.get(ret, pos, len);
			pos += len;
		}
		return ret;
	}

	public org.apache.mina.common.ByteBuffer toByteBuffer()
	{
		return org.apache.mina.common.ByteBuffer.wrap(toByteArray());
	}

	public List<org.apache.mina.common.ByteBuffer> getBuffers()
	{
		List<org.apache.mina.common.ByteBuffer> ret = new ArrayList<org.apache.mina.common.ByteBuffer>();
		for (ByteBuffer buffer : segments())
			ret.add(org.apache.mina.common.ByteBuffer.wrap(buffer));
		return ret;
	}

	/**
	 * The parts written so far, in order, each as a buffer of its own.
	 */
	private List<ByteBuffer> segments()
	{
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>(buffers.size() + 1);
		for (ByteBuffer buffer : buffers)
			ret.add(buffer.duplicate());
		if (currentPos > currentStart)
			ret.add(ByteBuffer.wrap(current, currentStart, currentPos - currentStart).slice());
		return ret;
	}

	/**
	 * Ends the copied part that is being written, so that a referenced part can follow it.
	 */
	private void closeCurrent()
	{
		if (currentPos > currentStart)
		{
			buffers.add(ByteBuffer.wrap(current, currentStart, currentPos - currentStart).slice());
			currentStart = currentPos;
		}
	}

	private void ensureCapacity(int len)
	{
		if (currentPos + len <= current.length)
			return;
		closeCurrent();
		// The full array stays alive through the segment just closed, so nothing is copied. With
		// 1024 bytes full, writing 3000 makes a new array of max(2048, 3000) = 3000.
		current = new byte[Math.max(current.length * 2, len)];
		currentStart = 0;
		currentPos = 0;
	}
}
