// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common.support;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoSession;

/**
 * The filter chain of one session. Filter 0 sits next to the transport; after the last filter come the
 * handler (events) and, below filter 0, the session's own write queue and close (writes, closes).
 * An exception thrown by a filter or the handler becomes an exceptionCaught event.
 */
public class DefaultIoFilterChain implements IoFilterChain
{
	private static final int CREATED = 0, OPENED = 1, CLOSED = 2, IDLE = 3, EXCEPTION = 4, RECEIVED = 5, SENT = 6;

	private final BaseIoSession session;
	private final String[] names;
	private final IoFilter[] filters;
	private final IoFilter.NextFilter[] nextFilters;

	/**
	 * The filters are copied into arrays here and cannot change afterwards, unlike MINA's filter
	 * chain, whose filters can be added or removed while the session is live.
	 */
	public DefaultIoFilterChain(BaseIoSession session, List<Map.Entry<String, IoFilter>> entries)
	{
		this.session = session;
		int n = entries.size();
		names = new String[n];
		filters = new IoFilter[n];
		nextFilters = new IoFilter.NextFilter[n];
		for (int i = 0; i < n; i++)
		{
			names[i] = entries.get(i).getKey();
			filters[i] = entries.get(i).getValue();
			nextFilters[i] = new Next(i);
		}
	}

	public IoFilter get(String name)
	{
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].equals(name))
				return filters[i];
		}
		return null;
	}

	public void fireSessionCreated()
	{
		receive(0, CREATED, null);
	}

	public void fireSessionOpened()
	{
		receive(0, OPENED, null);
	}

	public void fireSessionClosed()
	{
		receive(0, CLOSED, null);
	}

	public void fireSessionIdle(IoSession session, IdleStatus status)
	{
		// The session argument is ignored and the event goes to the chain's own session, and the
		// Next methods below likewise ignore theirs, whereas MINA passes the session it is given
		// on down its chain; with one chain per session both reach the same session.
		receive(0, IDLE, status);
	}

	public void fireExceptionCaught(Throwable cause)
	{
		receive(0, EXCEPTION, cause);
	}

	public void fireMessageReceived(Object message)
	{
		receive(0, RECEIVED, message);
	}

	public void fireMessageSent(Object message)
	{
		receive(0, SENT, message);
	}

	public void fireFilterWrite(IoFilter.WriteRequest writeRequest)
	{
		write(filters.length - 1, writeRequest);
	}

	public void fireFilterClose()
	{
		close(filters.length - 1);
	}

	private void receive(int index, int event, Object arg)
	{
		try
		{
			if (index >= filters.length)
			{
				IoHandler handler = session.getHandler();
				switch (event)
				{
					case CREATED: handler.sessionCreated(session); break;
					case OPENED: handler.sessionOpened(session); break;
					case CLOSED: handler.sessionClosed(session); break;
					case IDLE: handler.sessionIdle(session, (IdleStatus)arg); break;
					case EXCEPTION: handler.exceptionCaught(session, (Throwable)arg); break;
					case RECEIVED: handler.messageReceived(session, arg); break;
					default: handler.messageSent(session, arg); break;
				}
				return;
			}
			IoFilter filter = filters[index];
			IoFilter.NextFilter next = nextFilters[index];
			switch (event)
			{
				case CREATED: filter.sessionCreated(next, session); break;
				case OPENED: filter.sessionOpened(next, session); break;
				case CLOSED: filter.sessionClosed(next, session); break;
				case IDLE: filter.sessionIdle(next, session, (IdleStatus)arg); break;
				case EXCEPTION: filter.exceptionCaught(next, session, (Throwable)arg); break;
				case RECEIVED: filter.messageReceived(next, session, arg); break;
				default: filter.messageSent(next, session, arg); break;
			}
		}
		catch (Throwable t)
		{
			if (event == EXCEPTION)
				Logger.getLogger(DefaultIoFilterChain.class.getName()).log(Level.WARNING, "exceptionCaught failed", t);
			else
				fireExceptionCaught(t);
		}
	}

	private void write(int index, IoFilter.WriteRequest writeRequest)
	{
		try
		{
			if (index < 0)
				session.doWrite(writeRequest);
			else
				filters[index].filterWrite(nextFilters[index], session, writeRequest);
		}
		catch (Throwable t)
		{
			if (writeRequest.getFuture() instanceof DefaultIoFuture)
				((DefaultIoFuture)writeRequest.getFuture()).setValue(Boolean.FALSE);
			fireExceptionCaught(t);
		}
	}

	private void close(int index)
	{
		try
		{
			if (index < 0)
				session.doClose();
			else
				filters[index].filterClose(nextFilters[index], session);
		}
		catch (Throwable t)
		{
			fireExceptionCaught(t);
			session.doClose();
		}
	}

	private class Next implements IoFilter.NextFilter
	{
		private final int index;

		Next(int index)
		{
			this.index = index;
		}

		public void sessionCreated(IoSession s)
		{
			receive(index + 1, CREATED, null);
		}

		public void sessionOpened(IoSession s)
		{
			receive(index + 1, OPENED, null);
		}

		public void sessionClosed(IoSession s)
		{
			receive(index + 1, CLOSED, null);
		}

		public void sessionIdle(IoSession s, IdleStatus status)
		{
			receive(index + 1, IDLE, status);
		}

		public void exceptionCaught(IoSession s, Throwable cause)
		{
			receive(index + 1, EXCEPTION, cause);
		}

		public void messageReceived(IoSession s, Object message)
		{
			receive(index + 1, RECEIVED, message);
		}

		public void messageSent(IoSession s, Object message)
		{
			receive(index + 1, SENT, message);
		}

		public void filterWrite(IoSession s, IoFilter.WriteRequest writeRequest)
		{
			write(index - 1, writeRequest);
		}

		public void filterClose(IoSession s)
		{
			close(index - 1);
		}
	}
}
