// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.transport.socket.nio.support;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.support.BaseIoSession;

/**
 * A TCP connection on a NioProcessor: reads when readable, writes the queue when writable.
 */
public class SocketSessionImpl extends BaseIoSession implements NioProcessor.Selectable
{
	private final NioProcessor processor;
	private final SocketChannel channel;
	private final SelectionKey key;
	private final Object service;
	private final int readBufferSize;
	private final SocketAddress localAddress;
	private final SocketAddress remoteAddress;

	/** Takes over the channel's key (registered on the processor's I/O thread) for reading. */
	public SocketSessionImpl(NioProcessor processor, SocketChannel channel, SelectionKey key, Object service, IoHandler handler, int readBufferSize)
	{
		super(handler);
		this.processor = processor;
		this.channel = channel;
		this.key = key;
		this.service = service;
		this.readBufferSize = Math.max(readBufferSize, 64);
		this.localAddress = channel.socket().getLocalSocketAddress();
		this.remoteAddress = channel.socket().getRemoteSocketAddress();
		key.attach(this);
		key.interestOps(SelectionKey.OP_READ);
	}

	/** The bind or connect that made this session. */
	public Object getService()
	{
		return service;
	}

	public SocketAddress getLocalAddress()
	{
		return localAddress;
	}

	public SocketAddress getRemoteAddress()
	{
		return remoteAddress;
	}

	public void selected(SelectionKey key)
	{
		try
		{
			if (key.isReadable())
			{
				// Each readiness gets a single read into a buffer of fixed size, at least 64
				// bytes, and bytes left over wait for the next selection. MINA 1.x instead grows
				// or shrinks the read buffer to follow the amounts read.
				java.nio.ByteBuffer buffer = processor.getReadBuffer(readBufferSize);
				int n = channel.read(buffer);
				if (n < 0)
				{
					closeNow();
					return;
				}
				if (n > 0)
				{
					byte[] data = new byte[n];
					buffer.flip();
					buffer.get(data);
					messageRead(ByteBuffer.wrap(data));
				}
			}
			if (key.isValid() && key.isWritable())
				flush();
		}
		catch (IOException e)
		{
			getDefaultFilterChain().fireExceptionCaught(e);
			closeNow();
		}
	}

	protected long writeBuffers(Pending pending) throws IOException
	{
		return channel.write(pending.buffers);
	}

	protected void setWriteInterest(boolean interested)
	{
		int ops = interested ? SelectionKey.OP_READ | SelectionKey.OP_WRITE : SelectionKey.OP_READ;
		try
		{
			if (key.interestOps() != ops)
			{
				key.interestOps(ops);
				if (interested)
					processor.wakeup();
			}
		}
		catch (CancelledKeyException e)
		{
			// closed meanwhile
		}
	}

	protected void closeChannel() throws IOException
	{
		processor.removeSession(this);
		key.cancel();
		channel.close();
	}
}
