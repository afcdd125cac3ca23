// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common;

import java.net.SocketAddress;

/**
 * A filter of a session's chain: events travel from the transport through the filters to the handler,
 * writes and closes travel from the handler back through the filters to the transport.
 */
public interface IoFilter
{
	/**
	 * MINA's IoFilter also has init, destroy and the add and remove callbacks, which this one
	 * lacks.
	 */
	void sessionCreated(NextFilter nextFilter, IoSession session) throws Exception;

	void sessionOpened(NextFilter nextFilter, IoSession session) throws Exception;

	void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception;

	void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status) throws Exception;

	void exceptionCaught(NextFilter nextFilter, IoSession session, Throwable cause) throws Exception;

	void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception;

	void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception;

	void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception;

	void filterClose(NextFilter nextFilter, IoSession session) throws Exception;

	/**
	 * The rest of the chain seen from a filter.
	 */
	interface NextFilter
	{
		void sessionCreated(IoSession session);

		void sessionOpened(IoSession session);

		void sessionClosed(IoSession session);

		void sessionIdle(IoSession session, IdleStatus status);

		void exceptionCaught(IoSession session, Throwable cause);

		void messageReceived(IoSession session, Object message);

		void messageSent(IoSession session, Object message);

		void filterWrite(IoSession session, WriteRequest writeRequest);

		void filterClose(IoSession session);
	}

	/**
	 * A message on its way to the transport. A filter that turns a message into other messages (encoder,
	 * encryption) passes on requests made with the parent constructor: they keep the write id, client id,
	 * future and destination of the request that session.write made (the root), and the last one of them
	 * completes it. Requests made with the message-only constructor belong to no write (SSL handshake).
	 */
	class WriteRequest
	{
		private final Object message;
		private final WriteFuture future;
		private final SocketAddress destination;
		private final WriteRequest root;
		private final boolean last;
		private long writeId = -1;
		private int clientId = -1;

		/**
		 * A null message is accepted here; MINA's WriteRequest throws NullPointerException.
		 */
		public WriteRequest(Object message, WriteFuture future, SocketAddress destination)
		{
			this.message = message;
			this.future = future;
			this.destination = destination;
			this.root = this;
			this.last = true;
		}

		public WriteRequest(Object message, WriteRequest parent, boolean last)
		{
			this.message = message;
			this.future = parent.future;
			this.destination = parent.destination;
			this.root = parent.root;
			this.last = last && parent.last;
		}

		public WriteRequest(Object message)
		{
			this.message = message;
			// Null here; MINA substitutes a placeholder future.
			this.future = null;
			this.destination = null;
			this.root = null;
			this.last = true;
		}

		public Object getMessage()
		{
			return message;
		}

		public WriteFuture getFuture()
		{
			return future;
		}

		public SocketAddress getDestination()
		{
			return destination;
		}

		/** The request made by session.write that this one carries a part of, null for internal requests. */
		public WriteRequest getRoot()
		{
			return root;
		}

		/** Whether writing this request out completes its root. */
		public boolean isLast()
		{
			return last;
		}

		public long getWriteId()
		{
			return root == null ? -1 : (root == this ? writeId : root.getWriteId());
		}

		public void setWriteId(long writeId)
		{
			this.writeId = writeId;
		}

		public int getClientId()
		{
			return root == null ? -1 : (root == this ? clientId : root.getClientId());
		}

		public void setClientId(int clientId)
		{
			if (root == this || root == null)
				this.clientId = clientId;
			else
				root.setClientId(clientId);
		}

		public String toString()
		{
			return "WriteRequest[" + getWriteId() + ": " + message + "]";
		}
	}
}
