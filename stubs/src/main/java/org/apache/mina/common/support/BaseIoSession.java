// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common.support;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

/**
 * What every session has: attributes, counters and times, idle tracking, write listeners, the write queue
 * at the bottom of the filter chain and the close. The transport writes the queued buffers
 * (writeBuffers) and closes its channel (closeChannel).
 */
public abstract class BaseIoSession implements org.apache.mina.common.IoSession
{
	/** Force-close a closing session whose queued writes made no progress for this long. */
	private static final long CLOSE_LINGER_MILLIS = 10000;

	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	private final IoHandler handler;
	private DefaultIoFilterChain filterChain;
	private final List<IWriteListener> writeListeners = new CopyOnWriteArrayList<IWriteListener>();
	private final AtomicLong nextWriteId = new AtomicLong();
	private final AtomicLong readBytes = new AtomicLong();
	private final AtomicLong writtenBytes = new AtomicLong();
	private volatile long lastReadTime;
	private volatile long lastWriteTime;
	private final long[] idleTime = new long[3];
	private final long[] lastIdleTime = new long[3];
	private final int[] idleCount = new int[3];
	private final Deque<Pending> writeQueue = new ArrayDeque<Pending>();
	private long scheduledBytes = 0;
	private volatile long closingSince = 0;
	private final AtomicBoolean closed = new AtomicBoolean(false);
	private final DefaultIoFuture closeFuture = new DefaultIoFuture(this);

	/** A queued write: the buffers still to write of one request. */
	protected static final class Pending
	{
		public final IoFilter.WriteRequest request;
		public final java.nio.ByteBuffer[] buffers;
		public long remaining;

		Pending(IoFilter.WriteRequest request, java.nio.ByteBuffer[] buffers, long size)
		{
			this.request = request;
			this.buffers = buffers;
			this.remaining = size;
		}
	}

	protected BaseIoSession(IoHandler handler)
	{
		this.handler = handler;
		long now = System.currentTimeMillis();
		lastReadTime = now;
		lastWriteTime = now;
		for (int i = 0; i < 3; i++)
			lastIdleTime[i] = now;
	}

	public void initFilterChain(List<Map.Entry<String, IoFilter>> entries)
	{
		this.filterChain = new DefaultIoFilterChain(this, entries);
	}

	public IoHandler getHandler()
	{
		return handler;
	}

	public IoFilterChain getFilterChain()
	{
		return filterChain;
	}

	/** The chain with the events the transport fires. */
	public DefaultIoFilterChain getDefaultFilterChain()
	{
		return filterChain;
	}

	public Object getAttribute(String key)
	{
		return attributes.get(key);
	}

	public Object setAttribute(String key, Object value)
	{
		if (value == null)
			return attributes.remove(key);
		return attributes.put(key, value);
	}

	/** Sets the attribute unless it has a value; returns the value it had (null when set now). */
	public Object setAttributeIfAbsent(String key, Object value)
	{
		return attributes.putIfAbsent(key, value);
	}

	public boolean isConnected()
	{
		return !closed.get();
	}

	public boolean isClosing()
	{
		return closingSince != 0 || closed.get();
	}

	public void addWriteListener(IWriteListener listener)
	{
		if (!writeListeners.contains(listener))
			writeListeners.add(listener);
	}

	public void clearWriteListeners()
	{
		writeListeners.clear();
	}

	public WriteFuture write(Object message)
	{
		return write(message, null);
	}

	protected WriteFuture write(Object message, SocketAddress destination)
	{
		DefaultIoFuture future = new DefaultIoFuture(this);
		if (isClosing())
		{
			future.setValue(Boolean.FALSE);
			return future;
		}
		IoFilter.WriteRequest request = new IoFilter.WriteRequest(message, future, destination);
		request.setWriteId(nextWriteId.getAndIncrement());
		for (IWriteListener listener : writeListeners)
			listener.onQueWriteRequest(request);
		filterChain.fireFilterWrite(request);
		return future;
	}

	/** Bottom of the chain: queues an encoded request (a ByteBuffer, or one carrying a FastMinaMessage) and writes. */
	public void doWrite(IoFilter.WriteRequest request)
	{
		Object message = request.getMessage();
		if (!(message instanceof ByteBuffer))
			throw new IllegalStateException("Message not encoded to a ByteBuffer: " + (message == null ? null : message.getClass().getName()));
		java.nio.ByteBuffer[] buffers = FastMinaMessage.toBuffers((ByteBuffer)message);
		long size = 0;
		for (java.nio.ByteBuffer b : buffers)
			size += b.remaining();
		boolean failed = false;
		synchronized (writeQueue)
		{
			if (closed.get())
				failed = true;
			else
			{
				writeQueue.add(new Pending(request, buffers, size));
				scheduledBytes += size;
			}
		}
		if (failed)
		{
			if (request.getFuture() instanceof DefaultIoFuture)
				((DefaultIoFuture)request.getFuture()).setValue(Boolean.FALSE);
			return;
		}
		flush();
	}

	/**
	 * Writes bytes of the request at the head of the queue; returns how many, 0 when the transport takes no more now.
	 */
	protected abstract long writeBuffers(Pending pending) throws IOException;

	/** Asks the transport to call flush() once it can take more bytes (or not). */
	protected abstract void setWriteInterest(boolean interested);

	/** Closes the transport side of the session. */
	protected abstract void closeChannel() throws IOException;

	/** Writes what the transport takes now; fires the write listeners and messageSent afterwards, outside the lock. */
	public void flush()
	{
		List<Object[]> events = new ArrayList<Object[]>();
		IOException error = null;
		boolean closeNow = false;
		synchronized (writeQueue)
		{
			try
			{
				while (!writeQueue.isEmpty() && !closed.get())
				{
					Pending pending = writeQueue.peek();
					long n = pending.remaining > 0 ? writeBuffers(pending) : 0;
					if (n > 0)
					{
						pending.remaining -= n;
						scheduledBytes -= n;
						writtenBytes.addAndGet(n);
						lastWriteTime = System.currentTimeMillis();
						events.add(new Object[] {pending.request, Long.valueOf(n)});
					}
					if (pending.remaining > 0)
					{
						if (n == 0)
						{
							setWriteInterest(true);
							break;
						}
						continue;
					}
					writeQueue.poll();
					events.add(new Object[] {pending.request, null});
				}
				if (writeQueue.isEmpty())
				{
					setWriteInterest(false);
					closeNow = closingSince != 0;
				}
			}
			catch (IOException e)
			{
				error = e;
			}
		}
		for (Object[] event : events)
		{
			IoFilter.WriteRequest request = (IoFilter.WriteRequest)event[0];
			IoFilter.WriteRequest root = request.getRoot();
			if (root == null)
				continue;
			if (event[1] != null)
			{
				for (IWriteListener listener : writeListeners)
					listener.onWriteWriteRequest(root, ((Long)event[1]).longValue());
			}
			else if (request.isLast())
			{
				((DefaultIoFuture)root.getFuture()).setValue(Boolean.TRUE);
				for (IWriteListener listener : writeListeners)
					listener.onCompleteWriteRequest(root);
				filterChain.fireMessageSent(root.getMessage());
			}
		}
		if (error != null)
		{
			filterChain.fireExceptionCaught(error);
			closeNow();
		}
		else if (closeNow)
			closeNow();
	}

	public IoFuture close()
	{
		if (!isClosing())
			filterChain.fireFilterClose();
		return closeFuture;
	}

	/** Bottom of the chain's close: closes once the queued writes are out. */
	public void doClose()
	{
		if (closingSince == 0)
			closingSince = System.currentTimeMillis();
		boolean empty;
		synchronized (writeQueue)
		{
			empty = writeQueue.isEmpty();
		}
		if (empty)
			closeNow();
		else
			flush();
	}

	/** Closes at once: queued writes fail, the channel closes, sessionClosed is fired. */
	public void closeNow()
	{
		if (!closed.compareAndSet(false, true))
			return;
		if (closingSince == 0)
			closingSince = System.currentTimeMillis();
		List<Pending> dropped;
		synchronized (writeQueue)
		{
			dropped = new ArrayList<Pending>(writeQueue);
			writeQueue.clear();
			scheduledBytes = 0;
		}
		try
		{
			closeChannel();
		}
		catch (IOException e)
		{
		}
		for (Pending pending : dropped)
		{
			if (pending.request.getFuture() instanceof DefaultIoFuture)
				((DefaultIoFuture)pending.request.getFuture()).setValue(Boolean.FALSE);
		}
		closeFuture.setValue(Boolean.TRUE);
		filterChain.fireSessionClosed();
	}

	/** Counts bytes read from the transport and hands them to the chain. */
	public void messageRead(ByteBuffer data)
	{
		readBytes.addAndGet(data.remaining());
		lastReadTime = System.currentTimeMillis();
		filterChain.fireMessageReceived(data);
	}

	public void setIdleTimeInMillis(IdleStatus status, long idleTime)
	{
		synchronized (this.idleTime)
		{
			this.idleTime[status.index()] = idleTime;
		}
	}

	public long getLastIdleTime(IdleStatus status)
	{
		synchronized (idleTime)
		{
			return lastIdleTime[status.index()];
		}
	}

	public void increaseIdleCount(IdleStatus status)
	{
		synchronized (idleTime)
		{
			idleCount[status.index()]++;
			lastIdleTime[status.index()] = System.currentTimeMillis();
		}
	}

	private long lastIoTime(int index)
	{
		return index == 0 ? lastReadTime : (index == 1 ? lastWriteTime : Math.max(lastReadTime, lastWriteTime));
	}

	/**
	 * Fires the idle events that are due and ends a lingering close; returns the milliseconds until the next
	 * idle event is due (Long.MAX_VALUE when none is set).
	 */
	public long checkIdle(long now)
	{
		if (closed.get())
			return Long.MAX_VALUE;
		if (closingSince != 0 && now - Math.max(closingSince, lastWriteTime) > CLOSE_LINGER_MILLIS)
		{
			closeNow();
			return Long.MAX_VALUE;
		}
		long next = Long.MAX_VALUE;
		IdleStatus[] statuses = {IdleStatus.READER_IDLE, IdleStatus.WRITER_IDLE, IdleStatus.BOTH_IDLE};
		for (int i = 0; i < 3; i++)
		{
			long time;
			long since;
			synchronized (idleTime)
			{
				time = idleTime[i];
				since = Math.max(lastIoTime(i), lastIdleTime[i]);
			}
			if (time <= 0)
				continue;
			if (now - since >= time)
			{
				increaseIdleCount(statuses[i]);
				filterChain.fireSessionIdle(this, statuses[i]);
				next = Math.min(next, time);
			}
			else
				next = Math.min(next, since + time - now);
		}
		return next;
	}

	public long getLastIoTime()
	{
		return Math.max(lastReadTime, lastWriteTime);
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public long getLastWriteTime()
	{
		return lastWriteTime;
	}

	public long getReadBytes()
	{
		return readBytes.get();
	}

	public long getWrittenBytes()
	{
		return writtenBytes.get();
	}

	public int getScheduledWriteBytes()
	{
		synchronized (writeQueue)
		{
			return (int)Math.min(Integer.MAX_VALUE, scheduledBytes);
		}
	}

	public int getScheduledWriteRequests()
	{
		synchronized (writeQueue)
		{
			return writeQueue.size();
		}
	}

	public long getFirstWriteRequestId()
	{
		synchronized (writeQueue)
		{
			return writeQueue.isEmpty() ? -1 : writeQueue.peek().request.getWriteId();
		}
	}

	public long getMessageBytesWaiting()
	{
		synchronized (writeQueue)
		{
			return scheduledBytes;
		}
	}

	public String toString()
	{
		return getClass().getSimpleName() + "[" + getRemoteAddress() + " -> " + getLocalAddress() + "]";
	}
}
