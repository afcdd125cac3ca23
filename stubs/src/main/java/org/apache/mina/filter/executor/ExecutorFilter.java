// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.filter.executor;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Passes the events of a session on from threads of an executor, one at a time and in the order they
 * came, so the I/O thread never waits for a handler. Writes and closes pass on at once.
 */
public class ExecutorFilter extends IoFilterAdapter
{
	private final Executor executor;
	private final String queueKey = ExecutorFilter.class.getName() + "@" + System.identityHashCode(this);

	private static final class SessionQueue
	{
		final ArrayDeque<Runnable> events = new ArrayDeque<Runnable>();
		boolean running = false;
	}

	public ExecutorFilter(Executor executor)
	{
		this.executor = executor;
	}

	private void fire(IoSession session, Runnable event)
	{
		SessionQueue known = (SessionQueue)session.getAttribute(queueKey);
		if (known == null)
		{
			SessionQueue created = new SessionQueue();
			known = (SessionQueue)((BaseIoSession)session).setAttributeIfAbsent(queueKey, created);
			if (known == null)
				known = created;
		}
		final SessionQueue queue = known;
		synchronized (queue)
		{
			queue.events.add(event);
			if (queue.running)
				return;
			queue.running = true;
		}
		Runnable drain = new Runnable()
		{
			public void run()
			{
				while (true)
				{
					Runnable next;
					synchronized (queue)
					{
						next = queue.events.poll();
						if (next == null)
						{
							queue.running = false;
							return;
						}
					}
					next.run();
				}
			}
		};
		try
		{
			executor.execute(drain);
		}
		catch (RejectedExecutionException e)
		{
			drain.run();
		}
	}

	public void sessionCreated(final NextFilter nextFilter, final IoSession session)
	{
		fire(session, () -> nextFilter.sessionCreated(session));
	}

	public void sessionOpened(final NextFilter nextFilter, final IoSession session)
	{
		fire(session, () -> nextFilter.sessionOpened(session));
	}

	public void sessionClosed(final NextFilter nextFilter, final IoSession session)
	{
		fire(session, () -> nextFilter.sessionClosed(session));
	}

	public void sessionIdle(final NextFilter nextFilter, final IoSession session, final IdleStatus status)
	{
		fire(session, () -> nextFilter.sessionIdle(session, status));
	}

	public void exceptionCaught(final NextFilter nextFilter, final IoSession session, final Throwable cause)
	{
		fire(session, () -> nextFilter.exceptionCaught(session, cause));
	}

	public void messageReceived(final NextFilter nextFilter, final IoSession session, final Object message)
	{
		fire(session, () -> nextFilter.messageReceived(session, message));
	}

	public void messageSent(final NextFilter nextFilter, final IoSession session, final Object message)
	{
		fire(session, () -> nextFilter.messageSent(session, message));
	}
}
