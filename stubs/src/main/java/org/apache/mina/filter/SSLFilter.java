// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.filter;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.DefaultIoFuture;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

/**
 * TLS over a session with a javax.net.ssl.SSLEngine per session: received bytes are decrypted before they
 * go on, written buffers are encrypted. Writes made before the handshake is done wait for it. In client
 * mode the handshake starts as soon as the session exists.
 */
public class SSLFilter extends IoFilterAdapter
{
	private static final java.nio.ByteBuffer EMPTY = java.nio.ByteBuffer.allocate(0);

	private final SSLContext sslContext;
	private final String stateKey = SSLFilter.class.getName() + ".state@" + System.identityHashCode(this);
	private boolean useClientMode = false;
	private String[] enabledCipherSuites = null;
	private String[] enabledProtocols = null;

	private static final class State
	{
		SSLEngine engine;
		NextFilter next;
		java.nio.ByteBuffer netIn;
		java.nio.ByteBuffer appIn;
		boolean handshakeComplete = false;
		final List<Object[]> pendingWrites = new ArrayList<Object[]>();
	}

	public SSLFilter(SSLContext sslContext)
	{
		this.sslContext = sslContext;
	}

	public void setUseClientMode(boolean useClientMode)
	{
		this.useClientMode = useClientMode;
	}

	public void setEnabledCipherSuites(String[] enabledCipherSuites)
	{
		this.enabledCipherSuites = enabledCipherSuites;
	}

	public void setEnabledProtocols(String[] enabledProtocols)
	{
		this.enabledProtocols = enabledProtocols;
	}

	public boolean isHandshakeComplete(IoSession session)
	{
		State state = (State)session.getAttribute(stateKey);
		if (state == null)
			return false;
		synchronized (state)
		{
			return state.handshakeComplete;
		}
	}

	// the session's engine, made (and in client mode the handshake started) on first use
	private State getState(NextFilter next, IoSession session) throws SSLException
	{
		State state = (State)session.getAttribute(stateKey);
		if (state != null)
			return state;
		state = new State();
		SocketAddress remote = session.getRemoteAddress();
		if (remote instanceof InetSocketAddress)
			state.engine = sslContext.createSSLEngine(((InetSocketAddress)remote).getHostString(), ((InetSocketAddress)remote).getPort());
		else
			state.engine = sslContext.createSSLEngine();
		state.engine.setUseClientMode(useClientMode);
		if (enabledCipherSuites != null)
			state.engine.setEnabledCipherSuites(enabledCipherSuites);
		if (enabledProtocols != null)
			state.engine.setEnabledProtocols(enabledProtocols);
		state.next = next;
		state.netIn = java.nio.ByteBuffer.allocate(state.engine.getSession().getPacketBufferSize());
		state.appIn = java.nio.ByteBuffer.allocate(state.engine.getSession().getApplicationBufferSize());
		synchronized (state)
		{
			State known = (State)((BaseIoSession)session).setAttributeIfAbsent(stateKey, state);
			if (known != null)
				return known;
			state.engine.beginHandshake();
			process(state, session, new ArrayList<ByteBuffer>());
		}
		return state;
	}

	public void sessionCreated(NextFilter nextFilter, IoSession session) throws Exception
	{
		getState(nextFilter, session);
		nextFilter.sessionCreated(session);
	}

	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		if (!(message instanceof ByteBuffer))
		{
			nextFilter.messageReceived(session, message);
			return;
		}
		State state = getState(nextFilter, session);
		List<ByteBuffer> received = new ArrayList<ByteBuffer>();
		boolean closed;
		synchronized (state)
		{
			java.nio.ByteBuffer in = ((ByteBuffer)message).buf();
			if (state.netIn.remaining() < in.remaining())
			{
				java.nio.ByteBuffer grown = java.nio.ByteBuffer.allocate(state.netIn.position() + in.remaining() + state.netIn.capacity());
				state.netIn.flip();
				grown.put(state.netIn);
				state.netIn = grown;
			}
			state.netIn.put(in);
			closed = process(state, session, received);
		}
		for (ByteBuffer data : received)
			nextFilter.messageReceived(session, data);
		if (closed)
			session.close();
	}

	/**
	 * Runs the engine as far as the received bytes allow: handshake steps, decrypted data into received.
	 * Returns true when the peer closed TLS.
	 */
	private boolean process(State state, IoSession session, List<ByteBuffer> received) throws SSLException
	{
		SSLEngine engine = state.engine;
		while (true)
		{
			SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
			if (status == SSLEngineResult.HandshakeStatus.NEED_TASK)
			{
				Runnable task;
				while ((task = engine.getDelegatedTask()) != null)
					task.run();
				continue;
			}
			if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP)
			{
				if (!send(state, session, EMPTY, null) || engine.isOutboundDone())
					return false;
				continue;
			}
			if (status == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING)
				handshakeDone(state, session);
			state.netIn.flip();
			SSLEngineResult result;
			try
			{
				result = engine.unwrap(state.netIn, state.appIn);
			}
			finally
			{
				state.netIn.compact();
			}
			if (state.appIn.position() > 0)
			{
				state.appIn.flip();
				byte[] data = new byte[state.appIn.remaining()];
				state.appIn.get(data);
				state.appIn.clear();
				received.add(ByteBuffer.wrap(data));
			}
			if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED)
				handshakeDone(state, session);
			switch (result.getStatus())
			{
				case BUFFER_OVERFLOW:
					state.appIn = java.nio.ByteBuffer.allocate(state.appIn.capacity() * 2);
					continue;
				case BUFFER_UNDERFLOW:
					return false;
				case CLOSED:
					return true;
				default:
					if (result.bytesConsumed() == 0 && result.bytesProduced() == 0 && engine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_TASK && engine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_WRAP)
						return false;
			}
		}
	}

	// once the handshake is done the writes that waited for it go out
	private void handshakeDone(State state, IoSession session) throws SSLException
	{
		if (state.handshakeComplete)
			return;
		// The handler is never told that the handshake finished in this stub, whereas MINA passes
		// SSLFilter.SESSION_SECURED to messageReceived when the session's
		// SSLFilter.USE_NOTIFICATION attribute is set.
		state.handshakeComplete = true;
		List<Object[]> waiting = new ArrayList<Object[]>(state.pendingWrites);
		state.pendingWrites.clear();
		for (Object[] write : waiting)
			send(state, session, (java.nio.ByteBuffer)write[1], (IoFilter.WriteRequest)write[0]);
	}

	/**
	 * Encrypts src and writes the records down the chain as parts of the request (or as internal writes when
	 * null). Returns false when the engine produced nothing.
	 */
	private boolean send(State state, IoSession session, java.nio.ByteBuffer src, IoFilter.WriteRequest request) throws SSLException
	{
		SSLEngine engine = state.engine;
		List<java.nio.ByteBuffer> records = new ArrayList<java.nio.ByteBuffer>();
		boolean finished = false;
		do
		{
			java.nio.ByteBuffer netOut = java.nio.ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
			SSLEngineResult result = engine.wrap(src, netOut);
			netOut.flip();
			if (netOut.hasRemaining())
				records.add(netOut);
			if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED)
				finished = true;
			if (result.getStatus() != SSLEngineResult.Status.OK || (result.bytesConsumed() == 0 && result.bytesProduced() == 0))
				break;
		}
		while (src.hasRemaining());
		if (request != null && records.isEmpty())
			records.add(EMPTY);
		for (int i = 0; i < records.size(); i++)
		{
			ByteBuffer record = ByteBuffer.wrap(records.get(i));
			state.next.filterWrite(session, request == null ? new IoFilter.WriteRequest(record) : new IoFilter.WriteRequest(record, request, i == records.size() - 1));
		}
		if (finished)
			handshakeDone(state, session);
		return !records.isEmpty();
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
	{
		if (!(writeRequest.getMessage() instanceof ByteBuffer))
		{
			nextFilter.filterWrite(session, writeRequest);
			return;
		}
		java.nio.ByteBuffer[] parts = FastMinaMessage.toBuffers((ByteBuffer)writeRequest.getMessage());
		int size = 0;
		for (java.nio.ByteBuffer part : parts)
			size += part.remaining();
		java.nio.ByteBuffer plain = java.nio.ByteBuffer.allocate(size);
		for (java.nio.ByteBuffer part : parts)
			plain.put(part);
		plain.flip();
		State state = getState(nextFilter, session);
		synchronized (state)
		{
			if (state.handshakeComplete)
				send(state, session, plain, writeRequest);
			else
				state.pendingWrites.add(new Object[] {writeRequest, plain});
		}
	}

	public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception
	{
		State state = (State)session.getAttribute(stateKey);
		if (state != null)
		{
			// writes that waited for a handshake that never finished fail
			synchronized (state)
			{
				for (Object[] write : state.pendingWrites)
				{
					if (((IoFilter.WriteRequest)write[0]).getFuture() instanceof DefaultIoFuture)
						((DefaultIoFuture)((IoFilter.WriteRequest)write[0]).getFuture()).setValue(Boolean.FALSE);
				}
				state.pendingWrites.clear();
			}
		}
		nextFilter.sessionClosed(session);
	}

	public void filterClose(NextFilter nextFilter, IoSession session) throws Exception
	{
		State state = (State)session.getAttribute(stateKey);
		if (state != null)
		{
			synchronized (state)
			{
				state.engine.closeOutbound();
				send(state, session, EMPTY, null);
			}
		}
		nextFilter.filterClose(session);
	}
}
