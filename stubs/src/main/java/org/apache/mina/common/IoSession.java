// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common;

import java.net.SocketAddress;

import org.apache.mina.common.support.IWriteListener;

/**
 * A connection (TCP) or a peer of a datagram service.
 */
public interface IoSession
{
	Object getAttribute(String key);

	Object setAttribute(String key, Object value);

	/** Sends a message through the filter chain; the future is ready when it has been written out. */
	WriteFuture write(Object message);

	/** Closes the session once what was written before is out; the future is ready when closed. */
	IoFuture close();

	boolean isConnected();

	SocketAddress getRemoteAddress();

	SocketAddress getLocalAddress();

	IoFilterChain getFilterChain();

	/** Fires sessionIdle each time the session has been idle for this long (0 switches it off). */
	void setIdleTimeInMillis(IdleStatus status, long idleTime);

	long getLastIoTime();

	long getLastReadTime();

	long getLastWriteTime();

	long getLastIdleTime(IdleStatus status);

	long getReadBytes();

	long getWrittenBytes();

	/** Bytes queued for writing and not written yet. */
	int getScheduledWriteBytes();

	/** Write requests queued and not written out yet. */
	int getScheduledWriteRequests();

	/** Id of the oldest write request still queued, -1 when the queue is empty. */
	long getFirstWriteRequestId();

	/** Bytes of the queued messages that are not written yet. */
	long getMessageBytesWaiting();

	void addWriteListener(IWriteListener listener);

	void clearWriteListeners();
}
