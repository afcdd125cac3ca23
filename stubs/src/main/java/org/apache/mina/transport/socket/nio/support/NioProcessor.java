// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.transport.socket.nio.support;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.common.DefaultIoFilterChainBuilder;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.filter.executor.ExecutorFilter;

/**
 * The I/O thread of one acceptor or connector: a selector over its channels, tasks handed to it, and the
 * idle checks of its sessions.
 */
public class NioProcessor implements Runnable
{
	/** Longest wait of the I/O loop, so idle times set meanwhile are seen soon. */
	private static final long MAX_SELECT_MILLIS = 100;

	private static ExecutorService defaultExecutor = null;
	private static ScheduledExecutorService timer = null;

	/** What a selection key is attached to. */
	public interface Selectable
	{
		void selected(SelectionKey key);
	}

	private final Selector selector;
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
	private final Set<BaseIoSession> sessions = ConcurrentHashMap.newKeySet();
	private java.nio.ByteBuffer readBuffer = java.nio.ByteBuffer.allocate(2048);

	public NioProcessor(String name)
	{
		try
		{
			selector = Selector.open();
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Can't open a selector", e);
		}
		Thread thread = new Thread(this, name);
		thread.setDaemon(true);
		thread.start();
	}

	/** The pool that runs handlers of services made without an executor. */
	public static synchronized Executor getDefaultExecutor()
	{
		if (defaultExecutor == null)
		{
			defaultExecutor = Executors.newCachedThreadPool(r ->
			{
				Thread t = new Thread(r, "mina-pool");
				t.setDaemon(true);
				return t;
			});
		}
		return defaultExecutor;
	}

	/** Runs a task once, after the delay. */
	public static synchronized void schedule(Runnable task, long delayMillis)
	{
		if (timer == null)
		{
			timer = Executors.newSingleThreadScheduledExecutor(r ->
			{
				Thread t = new Thread(r, "mina-timer");
				t.setDaemon(true);
				return t;
			});
		}
		timer.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * The filters of a new session: the thread model's (the service's ExecutorFilter when the config has
	 * none), then the config's.
	 */
	public static List<Map.Entry<String, IoFilter>> chainEntries(IoServiceConfig config, ExecutorFilter pooled)
	{
		DefaultIoFilterChainBuilder builder = new DefaultIoFilterChainBuilder();
		if (config.getThreadModel() == null)
			builder.addLast("threadModel", pooled);
		else
			config.getThreadModel().buildFilterChain(builder);
		List<Map.Entry<String, IoFilter>> entries = builder.getAll();
		entries.addAll(config.getFilterChain().getAll());
		return entries;
	}

	/** Runs the task on the I/O thread. */
	public void execute(Runnable task)
	{
		tasks.add(task);
		selector.wakeup();
	}

	public void wakeup()
	{
		selector.wakeup();
	}

	/** Registers a channel; only on the I/O thread. */
	public SelectionKey register(SelectableChannel channel, int ops, Object attachment) throws ClosedChannelException
	{
		return channel.register(selector, ops, attachment);
	}

	/** A buffer for one read on the I/O thread, at least size bytes, cleared. */
	public java.nio.ByteBuffer getReadBuffer(int size)
	{
		if (readBuffer.capacity() < size)
			readBuffer = java.nio.ByteBuffer.allocate(size);
		readBuffer.clear();
		readBuffer.limit(size);
		return readBuffer;
	}

	public void addSession(BaseIoSession session)
	{
		sessions.add(session);
		selector.wakeup();
	}

	public void removeSession(BaseIoSession session)
	{
		sessions.remove(session);
	}

	public Set<BaseIoSession> getSessions()
	{
		return sessions;
	}

	public void run()
	{
		long timeout = MAX_SELECT_MILLIS;
		while (true)
		{
			try
			{
				selector.select(timeout);
				Runnable task;
				while ((task = tasks.poll()) != null)
					task.run();
				for (Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext();)
				{
					SelectionKey key = it.next();
					it.remove();
					Object attachment = key.attachment();
					if (key.isValid() && attachment instanceof Selectable)
						((Selectable)attachment).selected(key);
				}
				long now = System.currentTimeMillis();
				timeout = MAX_SELECT_MILLIS;
				for (BaseIoSession session : sessions)
					timeout = Math.min(timeout, session.checkIdle(now));
				timeout = Math.max(timeout, 1);
			}
			catch (Throwable t)
			{
				Logger.getLogger(NioProcessor.class.getName()).log(Level.WARNING, "I/O loop", t);
			}
		}
	}
}
