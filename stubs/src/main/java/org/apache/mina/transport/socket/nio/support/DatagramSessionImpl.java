// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.transport.socket.nio.support;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.IoHandler;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.common.support.BaseIoSession;

/**
 * A UDP peer: each written buffer goes out at once as one datagram, to the write's destination or the
 * session's remote address. Closing runs the service's closer (forget the peer, or close the channel).
 */
public class DatagramSessionImpl extends BaseIoSession
{
	private final DatagramChannel channel;
	private final SocketAddress localAddress;
	private final SocketAddress remoteAddress;
	private final Runnable closer;
	private final AtomicReference<IOException> sendError = new AtomicReference<IOException>();

	public DatagramSessionImpl(DatagramChannel channel, SocketAddress localAddress, SocketAddress remoteAddress, IoHandler handler, Runnable closer)
	{
		super(handler);
		this.channel = channel;
		this.localAddress = localAddress;
		this.remoteAddress = remoteAddress;
		this.closer = closer;
	}

	public SocketAddress getLocalAddress()
	{
		return localAddress;
	}

	public SocketAddress getRemoteAddress()
	{
		return remoteAddress;
	}

	/** Sends the message to the given address instead of the session's remote address. */
	public WriteFuture write(Object message, SocketAddress destination)
	{
		return super.write(message, destination);
	}

	protected long writeBuffers(Pending pending) throws IOException
	{
		java.nio.ByteBuffer datagram = pending.buffers[0];
		if (pending.buffers.length > 1)
		{
			datagram = java.nio.ByteBuffer.allocate((int)pending.remaining);
			for (java.nio.ByteBuffer b : pending.buffers)
				datagram.put(b);
			datagram.flip();
		}
		SocketAddress target = pending.request.getDestination() != null ? pending.request.getDestination() : remoteAddress;
		try
		{
			if (channel.isConnected())
				channel.write(datagram);
			else if (target == null)
				throw new IOException("No destination for the datagram");
			else
				channel.send(datagram, target);
		}
		catch (IOException e)
		{
			// a failed send (as a port unreachable reported by the system) does not end the session
			sendError.set(e);
		}
		// a datagram the system had no room for is dropped, as UDP does
		return pending.remaining;
	}

	public void flush()
	{
		super.flush();
		IOException error = sendError.getAndSet(null);
		if (error != null)
			getDefaultFilterChain().fireExceptionCaught(error);
	}

	protected void setWriteInterest(boolean interested)
	{
	}

	protected void closeChannel() throws IOException
	{
		closer.run();
	}
}
