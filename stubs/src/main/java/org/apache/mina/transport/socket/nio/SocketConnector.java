// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.support.DefaultIoFuture;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.support.NioProcessor;
import org.apache.mina.transport.socket.nio.support.SocketSessionImpl;

/**
 * Opens TCP connections. One I/O thread serves the connects and the sessions; handlers run on the
 * executor (pooled thread model). A connect not done within the config's timeout fails.
 */
public class SocketConnector
{
	private final NioProcessor processor = new NioProcessor("SocketConnector");
	private final ExecutorFilter pooled;

	private final class Connect implements NioProcessor.Selectable
	{
		final SocketChannel channel;
		final IoHandler handler;
		final IoServiceConfig config;
		final DefaultIoFuture future = new DefaultIoFuture(null);

		Connect(SocketChannel channel, IoHandler handler, IoServiceConfig config)
		{
			this.channel = channel;
			this.handler = handler;
			this.config = config;
		}

		public void selected(SelectionKey key)
		{
			try
			{
				if (channel.finishConnect())
					open(key);
			}
			catch (IOException e)
			{
				fail(key, e);
			}
		}

		void open(SelectionKey key)
		{
			SocketSessionConfigImpl sessionConfig = (SocketSessionConfigImpl)config.getSessionConfig();
			SocketSessionImpl session = new SocketSessionImpl(processor, channel, key, this, handler, sessionConfig.getReadBufferSize());
			session.initFilterChain(NioProcessor.chainEntries(config, pooled));
			processor.addSession(session);
			session.getDefaultFilterChain().fireSessionCreated();
			session.getDefaultFilterChain().fireSessionOpened();
			future.setValue(session);
		}

		void fail(SelectionKey key, IOException cause)
		{
			if (key != null)
				key.cancel();
			try
			{
				channel.close();
			}
			catch (IOException e)
			{
			}
			future.setValue(new RuntimeIOException("Failed to connect: " + cause.getMessage(), cause));
		}
	}

	public SocketConnector()
	{
		this(1, null);
	}

	/**
	 * The processorCount argument is ignored here, and a single I/O thread serves all connects and
	 * sessions. The executor feeds an ExecutorFilter that runs handlers, rather than MINA's I/O
	 * threads.
	 */
	public SocketConnector(int processorCount, Executor executor)
	{
		this.pooled = new ExecutorFilter(executor == null ? NioProcessor.getDefaultExecutor() : executor);
	}

	public ConnectFuture connect(SocketAddress address, IoHandler handler, IoServiceConfig config)
	{
		return connect(address, null, handler, config);
	}

	public ConnectFuture connect(SocketAddress address, SocketAddress localAddress, IoHandler handler, IoServiceConfig config)
	{
		if (config == null)
			config = new SocketConnectorConfig();
		final Connect connect;
		final boolean connected;
		try
		{
			SocketChannel channel = SocketChannel.open();
			connect = new Connect(channel, handler, config);
			try
			{
				channel.configureBlocking(false);
				((SocketSessionConfigImpl)config.getSessionConfig()).configure(channel.socket());
				if (localAddress != null)
					channel.bind(localAddress);
				connected = channel.connect(address);
			}
			catch (IOException e)
			{
				connect.fail(null, e);
				return connect.future;
			}
		}
		catch (IOException e)
		{
			DefaultIoFuture future = new DefaultIoFuture(null);
			future.setValue(new RuntimeIOException("Failed to connect: " + e.getMessage(), e));
			return future;
		}
		processor.execute(() ->
		{
			try
			{
				SelectionKey key = processor.register(connect.channel, connected ? 0 : SelectionKey.OP_CONNECT, connect);
				if (connected)
					connect.open(key);
			}
			catch (IOException e)
			{
				connect.fail(null, e);
			}
		});
		int timeout = config instanceof SocketConnectorConfig ? ((SocketConnectorConfig)config).getConnectTimeout() : 60;
		NioProcessor.schedule(() -> processor.execute(() ->
		{
			if (!connect.future.isReady())
				connect.fail(null, new IOException("Connection timed out"));
		}), timeout * 1000L);
		return connect.future;
	}
}
