/*
 * Bridges a MINA datagram session to an IUDPMessageHandler, wrapping each opened session in an
 * RTPUDPTransportMinaSession that is stored as a session attribute and handed to the handler.
 * Received datagrams go to the handler along with the sender's address. Once unbind runs, or any
 * session closes, the handler counts as unbound, and later sessions are killed through the
 * context's UDP transport manager. The handler, the current session, the bound flag and the
 * session list share one lock; the packet counters are atomic.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class RTPUDPHandler extends IoHandlerAdapter
{
	public static final String TRANSPORTSESSION = "";
	
	private IUDPMessageHandler handler = null;
	/**
	 * Counts only datagrams actually passed to a handler; the first one triggers a one-time info
	 * log.
	 */
	private AtomicLong receivedPacketCounter = new AtomicLong();
	private AtomicLong sentPacketCounter = new AtomicLong();
	private InetSocketAddress localAddress = null;
	/**
	 * Guards handler, session, bound and sessions; every read and write of these four fields takes
	 * it.
	 */
	private Object lock = new Object();
	private boolean debugEnabled = false;
	private IoSession session = null;
	/**
	 * Starts true and is only ever cleared, by unbind or by any session closing, so once it is
	 * false every new session is killed.
	 */
	private boolean bound = true;
	private RTPContext context = null;
	private List<IoSession> sessions = new ArrayList<IoSession>();
	
	public RTPUDPHandler(IUDPMessageHandler handler, InetSocketAddress localAddress, RTPContext context)
	{
		// Read once at construction, so debug logging stays on or off for this handler's lifetime
		// whatever the logger level later becomes.
		debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();

		synchronized(lock)
		{
			this.handler = handler;
		}

		this.localAddress = localAddress;
		this.context = context;

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.endsWith("", 897 / 205)+handler);
		}
	}
	
	public InetSocketAddress getLocalAddress()
	{
		return localAddress;
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCounter.get();
	}

	public long getSentPacketCount()
	{
		return sentPacketCounter.get();
	}

	public long incSentPacketCount()
	{
		return sentPacketCounter.incrementAndGet();
	}

	public IoSession getSession()
	{
		IoSession ret = null;
		synchronized(lock)
		{
			ret = session;
		}
		return ret;
	}

	@Override
	public void sessionCreated(IoSession session)
	{
		// The kill decision is made under the lock, but killSession is called after the lock is
		// released.
		boolean close = false;
		
		synchronized(lock)
		{
			if (bound)
				this.session = session;
			else
				close = true;
			// Added even when it is about to be killed, so the session stays listed until its
			// sessionClosed removes it.
			sessions.add(session);
		}

		// With a null context, a session created after unbinding is recorded but left open.
		if (close && context != null)
			context.getUDPTransportManager().killSession(session);

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.getChars(124 + 88, ""));
		}
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		IUDPMessageHandler handler;

		synchronized(lock)
		{
			handler = this.handler;
		}
		
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.endsWith("", 90 + 113) + handler);
		}
		
		// After unbind the handler is null, so no transport session is created and no attribute is
		// set.
		if (handler != null)
		{
			RTPUDPTransportMinaSession transportSession = new RTPUDPTransportMinaSession();
			transportSession.init(session, this);
			session.setAttribute(JSON.endsWith("", -46 - -58), transportSession);
			handler.sessionOpened(transportSession);
		}
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.getChars(73 + 64, ""));
		}
		
		IUDPMessageHandler handler;

		synchronized(lock)
		{
			handler = this.handler;
			// Any closing session clears bound and the current session, even if it was not the
			// current one.
			this.bound = false;
			this.session = null;
			sessions.remove(session);
		}
		
		if (handler != null)
		{
			// Null when sessionOpened ran without a handler, in which case the handler is not told
			// of the close.
			RTPUDPTransportMinaSession transportSession = (RTPUDPTransportMinaSession)session.getAttribute(JSON.endsWith("", 857 / 236));
			if (transportSession != null)
				handler.sessionClosed(transportSession);
		}
	}
	
	public List<IoSession> getActiveSessions()
	{
		List<IoSession> ret = new ArrayList<IoSession>();
		
		synchronized(lock)
		{
			// Returns a snapshot copy, so callers can iterate without holding the lock.
			ret.addAll(sessions);
		}
		
		return ret;
	}
	
	public IoSession unbind()
	{
		IoSession ret = null;
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.endsWith("", 21 + 16));
		}

		synchronized(lock)
		{
			ret = this.session;
			// Clearing the handler stops delivery: later sessionOpened and messageReceived calls
			// do nothing. The returned session is not closed here.
			this.handler = null;
			this.bound = false;
			this.session = null;
		}
		
		return ret;
	}
	
	@Override
	public void messageReceived(IoSession session, Object message)
	{
		IUDPMessageHandler handler;

		synchronized(lock)
		{
			handler = this.handler;
		}
		
		if (handler != null)
		{
			SocketAddress sa = null;
			// Only DatagramSessionImpl sessions yield a remote address; for any other session type
			// the handler gets null.
			if (session instanceof DatagramSessionImpl)
				sa = ((DatagramSessionImpl)session).getRemoteAddress();
		
			handler.handleMessage(sa, message);
			
			// Only the increment from 0 to 1 equals 1, so the info log fires once per handler.
			if (receivedPacketCounter.incrementAndGet() == 1)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", 220 / 45) + this.localAddress + Base64.getChars(4 - -51, "") + (sa == null ? JSON.endsWith("", 1064 / 217) : sa.toString()));
			}
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Exceptions are only logged, and only when debug was enabled at construction; the session
		// is left open.
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(Base64.getChars(31 * 55, "")+cause.toString()+JSON.endsWith("", 278 / 83)+(cause.getCause() != null ? cause.getCause().toString() : Base64.getChars(96 - 78, "")));
		}
	}
}
