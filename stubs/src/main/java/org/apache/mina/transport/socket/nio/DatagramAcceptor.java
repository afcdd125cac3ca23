// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;
import org.apache.mina.transport.socket.nio.support.NioProcessor;

/**
 * Binds UDP addresses; the first datagram from a peer makes a session for it (kept by the config's
 * recycler, or by the bind), the datagrams are its received messages. One I/O thread serves all binds.
 */
public class DatagramAcceptor implements IoAcceptor
{
	private final NioProcessor processor = new NioProcessor("DatagramAcceptor");
	private final ExecutorFilter pooled;
	private final Map<SocketAddress, Binding> bindings = new LinkedHashMap<SocketAddress, Binding>();

	private final class Binding implements NioProcessor.Selectable
	{
		final DatagramChannel channel;
		final SocketAddress boundAddress;
		final IoHandler handler;
		final IoServiceConfig config;
		final IoSessionRecycler recycler;
		final Map<SocketAddress, DatagramSessionImpl> sessions = new ConcurrentHashMap<SocketAddress, DatagramSessionImpl>();

		Binding(DatagramChannel channel, IoHandler handler, IoServiceConfig config) throws IOException
		{
			this.channel = channel;
			this.boundAddress = channel.getLocalAddress();
			this.handler = handler;
			this.config = config;
			this.recycler = config instanceof DatagramAcceptorConfig ? ((DatagramAcceptorConfig)config).getSessionRecycler() : null;
		}

		public void selected(SelectionKey key)
		{
			try
			{
				while (true)
				{
					java.nio.ByteBuffer buffer = processor.getReadBuffer(65536);
					SocketAddress from = channel.receive(buffer);
					if (from == null)
						return;
					byte[] data = new byte[buffer.position()];
					buffer.flip();
					buffer.get(data);
					session(from).messageRead(ByteBuffer.wrap(data));
				}
			}
			catch (IOException e)
			{
				Logger.getLogger(DatagramAcceptor.class.getName()).log(Level.WARNING, "receive on " + boundAddress, e);
			}
		}

		private DatagramSessionImpl session(final SocketAddress remote)
		{
			IoSession known = recycler != null ? recycler.recycle(boundAddress, remote) : sessions.get(remote);
			if (known instanceof DatagramSessionImpl && known.isConnected())
				return (DatagramSessionImpl)known;
			final DatagramSessionImpl[] created = new DatagramSessionImpl[1];
			created[0] = new DatagramSessionImpl(channel, boundAddress, remote, handler, () ->
			{
				processor.removeSession(created[0]);
				if (recycler != null)
					recycler.remove(created[0]);
				else
					sessions.remove(remote, created[0]);
			});
			DatagramSessionImpl session = created[0];
			session.initFilterChain(NioProcessor.chainEntries(config, pooled));
			if (recycler != null)
				recycler.put(session);
			else
				sessions.put(remote, session);
			processor.addSession(session);
			session.getDefaultFilterChain().fireSessionCreated();
			session.getDefaultFilterChain().fireSessionOpened();
			return session;
		}
	}

	public DatagramAcceptor(Executor executor)
	{
		this.pooled = new ExecutorFilter(executor == null ? NioProcessor.getDefaultExecutor() : executor);
	}

	public void bind(SocketAddress address, IoHandler handler, IoServiceConfig config) throws IOException
	{
		if (config == null)
			config = new DatagramAcceptorConfig();
		DatagramChannel channel = DatagramChannel.open();
		try
		{
			channel.configureBlocking(false);
			if (config.getSessionConfig() instanceof DatagramSessionConfigImpl)
				((DatagramSessionConfigImpl)config.getSessionConfig()).configure(channel.socket());
			channel.bind(address);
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
		// Registration with the selector happens later on the I/O thread and a failure is only
		// logged, so bind returns before the socket is read; MINA 1.x bind waits for the
		// registration and throws its failure.
		processor.execute(() ->
		{
			try
			{
				processor.register(channel, SelectionKey.OP_READ, binding);
			}
			catch (IOException e)
			{
				Logger.getLogger(DatagramAcceptor.class.getName()).log(Level.WARNING, "register " + binding.boundAddress, e);
			}
		});
	}

	/** Closes the socket of the address; its sessions close too unless the config said otherwise. */
	public void unbind(SocketAddress address)
	{
		Binding found = null;
		synchronized (bindings)
		{
			found = bindings.remove(address);
			if (found == null)
			{
				for (Map.Entry<SocketAddress, Binding> e : bindings.entrySet())
				{
					if (e.getValue().boundAddress.equals(address))
						found = e.getValue();
				}
				if (found != null)
					bindings.values().remove(found);
			}
		}
		if (found == null)
			return;
		final Binding binding = found;
		// The socket closes later on the I/O thread, so unbind returns before it is closed; MINA
		// 1.x unbind waits for it.
		processor.execute(() ->
		{
			try
			{
				binding.channel.close();
			}
			catch (IOException e)
			{
			}
		});
		boolean disconnect = !(binding.config instanceof DatagramAcceptorConfig) || ((DatagramAcceptorConfig)binding.config).isDisconnectOnUnbind();
		if (disconnect)
		{
			for (IoSession session : processor.getSessions())
			{
				if (session.getLocalAddress().equals(binding.boundAddress))
					session.close();
			}
		}
	}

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
