// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common.support;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.WriteFuture;

/**
 * A future set once: with true/false (write, close), a session (connect) or a failure (connect).
 */
public class DefaultIoFuture implements ConnectFuture, WriteFuture
{
	private IoSession session;
	private Object value;
	private boolean ready = false;

	public DefaultIoFuture(IoSession session)
	{
		this.session = session;
	}

	public synchronized void setValue(Object value)
	{
		if (ready)
			return;
		if (value instanceof IoSession)
			this.session = (IoSession)value;
		this.value = value;
		ready = true;
		notifyAll();
	}

	public synchronized boolean isReady()
	{
		return ready;
	}

	/**
	 * Unlike MINA's IoFuture, this stub has no timed join and no listeners.
	 */
	public synchronized void join()
	{
		boolean interrupted = false;
		while (!ready)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				interrupted = true;
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	public synchronized IoSession getSession()
	{
		if (value instanceof Throwable)
		{
			if (value instanceof RuntimeIOException)
				throw (RuntimeIOException)value;
			throw new RuntimeIOException(((Throwable)value).getMessage(), (Throwable)value);
		}
		return session;
	}
}
