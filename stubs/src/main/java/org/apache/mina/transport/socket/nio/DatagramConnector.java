// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.support.DefaultIoFuture;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;
import org.apache.mina.transport.socket.nio.support.NioProcessor;

/**
 * Opens a UDP socket per connect, bound to the local address and connected to the remote one (when given);
 * the session is ready at once. One I/O thread reads all of them.
 */
public class DatagramConnector
{
	private final NioProcessor processor = new NioProcessor("DatagramConnector");
	private final ExecutorFilter pooled;

	public DatagramConnector(Executor executor)
	{
		this.pooled = new ExecutorFilter(executor == null ? NioProcessor.getDefaultExecutor() : executor);
	}

	public ConnectFuture connect(SocketAddress address, SocketAddress localAddress, IoHandler handler, IoServiceConfig config)
	{
		if (config == null)
			config = new DatagramConnectorConfig();
		DefaultIoFuture future = new DefaultIoFuture(null);
		final DatagramChannel channel;
		try
		{
			channel = DatagramChannel.open();
		}
		catch (IOException e)
		{
			future.setValue(new RuntimeIOException("Failed to open a datagram socket: " + e.getMessage(), e));
			return future;
		}
		try
		{
			channel.configureBlocking(false);
			if (config.getSessionConfig() instanceof DatagramSessionConfigImpl)
				((DatagramSessionConfigImpl)config.getSessionConfig()).configure(channel.socket());
			if (localAddress != null)
				channel.bind(localAddress);
			if (address != null)
				channel.connect(address);
			final IoSessionRecycler recycler = config instanceof DatagramConnectorConfig ? ((DatagramConnectorConfig)config).getSessionRecycler() : null;
			final DatagramSessionImpl[] created = new DatagramSessionImpl[1];
			created[0] = new DatagramSessionImpl(channel, channel.getLocalAddress(), address, handler, () ->
			{
				processor.removeSession(created[0]);
				if (recycler != null)
					recycler.remove(created[0]);
				processor.execute(() ->
				{
					try
					{
						channel.close();
					}
					catch (IOException e)
					{
					}
				});
			});
			final DatagramSessionImpl session = created[0];
			session.initFilterChain(NioProcessor.chainEntries(config, pooled));
			if (recycler != null)
				recycler.put(session);
			processor.addSession(session);
			processor.execute(() ->
			{
				try
				{
					processor.register(channel, SelectionKey.OP_READ, (NioProcessor.Selectable)key -> receive(channel, session));
				}
				catch (IOException e)
				{
					session.getDefaultFilterChain().fireExceptionCaught(e);
				}
			});
			session.getDefaultFilterChain().fireSessionCreated();
			session.getDefaultFilterChain().fireSessionOpened();
			// The future is done here, before the channel is registered for reading, and a
			// registration failure reaches exceptionCaught instead; in MINA 1.x the connect future
			// completes only once registration on the I/O thread is done.
			future.setValue(session);
		}
		catch (IOException e)
		{
			try
			{
				channel.close();
			}
			catch (IOException e2)
			{
			}
			future.setValue(new RuntimeIOException("Failed to connect: " + e.getMessage(), e));
		}
		return future;
	}

	private void receive(DatagramChannel channel, DatagramSessionImpl session)
	{
		try
		{
			while (true)
			{
				java.nio.ByteBuffer buffer = processor.getReadBuffer(65536);
				if (channel.receive(buffer) == null)
					return;
				byte[] data = new byte[buffer.position()];
				buffer.flip();
				buffer.get(data);
				session.messageRead(ByteBuffer.wrap(data));
			}
		}
		catch (IOException e)
		{
			session.getDefaultFilterChain().fireExceptionCaught(e);
		}
	}
}
