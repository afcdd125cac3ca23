// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Set as the extra of a (placeholder) ByteBuffer that is written: the transport then writes the listed
 * buffers, from their positions to their limits, in one gathering write instead of the placeholder's bytes.
 */
public class FastMinaMessage
{
	private final List<ByteBuffer> buffers;
	private final int size;

	public FastMinaMessage(List<ByteBuffer> buffers, int size)
	{
		this.buffers = buffers;
		this.size = size;
	}

	/** The total byte count announced by the writer. */
	public int getSize()
	{
		return size;
	}

	/** The bytes a written ByteBuffer stands for, as views that leave the callers' buffers untouched. */
	public static java.nio.ByteBuffer[] toBuffers(ByteBuffer message)
	{
		Object extra = message.getExtra();
		if (extra instanceof FastMinaMessage)
		{
			List<ByteBuffer> list = ((FastMinaMessage)extra).buffers;
			java.nio.ByteBuffer[] result = new java.nio.ByteBuffer[list.size()];
			for (int i = 0; i < result.length; i++)
				result[i] = list.get(i).buf().duplicate();
			return result;
		}
		return new java.nio.ByteBuffer[] {message.buf().duplicate()};
	}
}
