// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.support.NioProcessor;
import org.apache.mina.transport.socket.nio.support.SocketSessionImpl;

/**
 * Listens on TCP addresses and makes a session of each accepted connection. One I/O thread serves the
 * listening sockets and the sessions; handlers run on the executor (pooled thread model).
 */
public class SocketAcceptor implements IoAcceptor
{
	private final NioProcessor processor = new NioProcessor("SocketAcceptor");
	private final ExecutorFilter pooled;
	private final Map<SocketAddress, Binding> bindings = new LinkedHashMap<SocketAddress, Binding>();

	private final class Binding implements NioProcessor.Selectable
	{
		final ServerSocketChannel channel;
		final SocketAddress boundAddress;
		final IoHandler handler;
		final IoServiceConfig config;

		Binding(ServerSocketChannel channel, IoHandler handler, IoServiceConfig config) throws IOException
		{
			this.channel = channel;
			this.boundAddress = channel.getLocalAddress();
			this.handler = handler;
			this.config = config;
		}

		public void selected(SelectionKey key)
		{
			while (true)
			{
				SocketChannel accepted = null;
				try
				{
					accepted = channel.accept();
					if (accepted == null)
						return;
					accepted.configureBlocking(false);
					SocketSessionConfigImpl sessionConfig = (SocketSessionConfigImpl)config.getSessionConfig();
					sessionConfig.configure(accepted.socket());
					SelectionKey sessionKey = processor.register(accepted, SelectionKey.OP_READ, null);
					SocketSessionImpl session = new SocketSessionImpl(processor, accepted, sessionKey, this, handler, sessionConfig.getReadBufferSize());
					session.initFilterChain(NioProcessor.chainEntries(config, pooled));
					processor.addSession(session);
					session.getDefaultFilterChain().fireSessionCreated();
					session.getDefaultFilterChain().fireSessionOpened();
				}
				catch (IOException e)
				{
					Logger.getLogger(SocketAcceptor.class.getName()).log(Level.WARNING, "accept on " + boundAddress, e);
					try
					{
						if (accepted != null)
							accepted.close();
					}
					catch (IOException e2)
					{
					}
					return;
				}
			}
		}

		void closeChannel()
		{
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
		}
	}

	/**
	 * The processorCount argument is ignored here, and one I/O thread serves every bind and every
	 * session, where MINA 1.x runs that many processors. The executor feeds an ExecutorFilter that
	 * runs the handlers, rather than the I/O threads as in MINA.
	 */
	public SocketAcceptor(int processorCount, Executor executor)
	{
		this.pooled = new ExecutorFilter(executor == null ? NioProcessor.getDefaultExecutor() : executor);
	}

	public void bind(SocketAddress address, IoHandler handler, IoServiceConfig config) throws IOException
	{
		if (config == null)
			config = new SocketAcceptorConfig();
		ServerSocketChannel channel = ServerSocketChannel.open();
		try
		{
			channel.configureBlocking(false);
			int backlog = 50;
			if (config instanceof SocketAcceptorConfig)
			{
				channel.socket().setReuseAddress(((SocketAcceptorConfig)config).isReuseAddress());
				backlog = ((SocketAcceptorConfig)config).getBacklog();
			}
			channel.bind(address, backlog);
		}
		catch (IOException e)
		{
			channel.close();
			throw e;
		}
		final Binding binding = new Binding(channel, handler, config);
		synchronized (bindings)
		{
			bindings.put(address, binding);
		}
		// bind has already returned when this registration runs, so a failure here is only logged,
		// where MINA 1.x waits for the registration and throws its error from bind.
		processor.execute(() ->
		{
			try
			{
				processor.register(channel, SelectionKey.OP_ACCEPT, binding);
			}
			catch (IOException e)
			{
				Logger.getLogger(SocketAcceptor.class.getName()).log(Level.WARNING, "register " + binding.boundAddress, e);
			}
		});
	}

	private Binding find(SocketAddress address, boolean remove)
	{
		synchronized (bindings)
		{
			SocketAddress key = address;
			if (!bindings.containsKey(key))
			{
				for (Map.Entry<SocketAddress, Binding> e : bindings.entrySet())
				{
					if (e.getValue().boundAddress.equals(address))
						key = e.getKey();
				}
			}
			return remove ? bindings.remove(key) : bindings.get(key);
		}
	}

	/** Stops listening on the address and closes its sessions. */
	public void unbind(SocketAddress address)
	{
		Binding binding = find(address, true);
		if (binding == null)
			return;
		binding.closeChannel();
		for (BaseIoSession session : processor.getSessions())
		{
			if (((SocketSessionImpl)session).getService() == binding)
				session.close();
		}
	}

	/** Stops listening on the address; the sessions it accepted stay open. */
	public void suspend(SocketAddress address)
	{
		Binding binding = find(address, false);
		if (binding != null)
			binding.closeChannel();
	}

	/** The local addresses listened on (with the port the system chose for port 0). */
	public Set<SocketAddress> getManagedServiceAddresses()
	{
		Set<SocketAddress> addresses = new LinkedHashSet<SocketAddress>();
		synchronized (bindings)
		{
			for (Binding binding : bindings.values())
				addresses.add(binding.boundAddress);
		}
		return addresses;
	}
}
