// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common;

import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;

/**
 * A heap byte buffer over java.nio.ByteBuffer that can grow while putting (auto expand) and carry an
 * extra object (a FastMinaMessage: the list of buffers to write in place of this one). No pooling:
 * acquire and release do nothing.
 */
public class ByteBuffer
{
	private java.nio.ByteBuffer buf;
	private boolean autoExpand = false;
	private Object extra = null;

	protected ByteBuffer(java.nio.ByteBuffer buf)
	{
		this.buf = buf;
	}

	public static ByteBuffer allocate(int capacity)
	{
		return new ByteBuffer(java.nio.ByteBuffer.allocate(capacity));
	}

	public static ByteBuffer allocate(int capacity, boolean direct)
	{
		// direct is ignored and a heap buffer is returned, whereas MINA returns a direct buffer
		// when it is true.
		return allocate(capacity);
	}

	public static ByteBuffer wrap(byte[] array)
	{
		return new ByteBuffer(java.nio.ByteBuffer.wrap(array));
	}

	public static ByteBuffer wrap(byte[] array, int offset, int length)
	{
		return new ByteBuffer(java.nio.ByteBuffer.wrap(array, offset, length));
	}

	public static ByteBuffer wrap(java.nio.ByteBuffer nioBuffer)
	{
		return new ByteBuffer(nioBuffer);
	}

	public java.nio.ByteBuffer buf()
	{
		return buf;
	}

	public void acquire()
	{
	}

	public void release()
	{
	}

	public Object getExtra()
	{
		return extra;
	}

	public void setExtra(Object extra)
	{
		this.extra = extra;
	}

	public ByteBuffer setAutoExpand(boolean autoExpand)
	{
		this.autoExpand = autoExpand;
		return this;
	}

	// makes room for n more bytes at the position when auto expanding
	private void expand(int n)
	{
		if (!autoExpand)
			return;
		int end = buf.position() + n;
		if (end > buf.capacity())
		{
			int cap = Math.max(end, buf.capacity() * 2);
			java.nio.ByteBuffer nb = java.nio.ByteBuffer.allocate(cap);
			int pos = buf.position();
			int lim = buf.limit();
			buf.clear();
			nb.put(buf);
			nb.limit(lim);
			nb.position(pos);
			buf = nb;
		}
		if (end > buf.limit())
			buf.limit(end);
	}

	public byte[] array()
	{
		return buf.array();
	}

	public int arrayOffset()
	{
		return buf.arrayOffset();
	}

	public int position()
	{
		return buf.position();
	}

	public ByteBuffer position(int newPosition)
	{
		buf.position(newPosition);
		return this;
	}

	public int limit()
	{
		return buf.limit();
	}

	public ByteBuffer limit(int newLimit)
	{
		buf.limit(newLimit);
		return this;
	}

	public int remaining()
	{
		return buf.remaining();
	}

	public ByteBuffer flip()
	{
		buf.flip();
		return this;
	}

	public byte get(int index)
	{
		return buf.get(index);
	}

	public ByteBuffer get(byte[] dst)
	{
		buf.get(dst);
		return this;
	}

	public ByteBuffer get(byte[] dst, int offset, int length)
	{
		buf.get(dst, offset, length);
		return this;
	}

	public ByteBuffer put(byte b)
	{
		expand(1);
		buf.put(b);
		return this;
	}

	public ByteBuffer put(byte[] src)
	{
		return put(src, 0, src.length);
	}

	public ByteBuffer put(byte[] src, int offset, int length)
	{
		expand(length);
		buf.put(src, offset, length);
		return this;
	}

	public ByteBuffer put(ByteBuffer src)
	{
		return put(src.buf());
	}

	public ByteBuffer put(java.nio.ByteBuffer src)
	{
		expand(src.remaining());
		buf.put(src);
		return this;
	}

	public ByteBuffer putString(CharSequence val, CharsetEncoder encoder) throws CharacterCodingException
	{
		java.nio.ByteBuffer bytes = encoder.reset().encode(CharBuffer.wrap(val));
		return put(bytes);
	}
}
