/*
 * Adapts MINA session callbacks so that each session's events either run directly on the calling
 * I/O thread or go through a queue that is drained on an executor. sessionCreated attaches a
 * ServerHandlerThreadedSession as a session attribute, and later callbacks fetch one back. Once a
 * message arrives with RtmpSessionInfo, that info's protocol code decides which route the events
 * take. Creation and opening always go straight to the wrapped ServerHandler.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreaded extends IoHandlerAdapter
{
	public static final String MESSAGEQUEUE = "";
	private ServerHandler handler = null; 
	private Executor executor = null;
	
	public ServerHandlerThreaded(ServerHandler handler, Executor executor)
	{
		this.handler = handler;
		this.executor = executor;
	}
	

	/**
	 * Returns the queue object kept as a session attribute. Callers use it without a null check,
	 * so it must be attached before any close, message, idle or exception callback arrives.
	 */
	private final ServerHandlerThreadedSession getThreadedSession(IoSession ioSession) 
	{
		return (ServerHandlerThreadedSession) ioSession.getAttribute(JSON.endsWith("", 94 + 83));
	}
	
	/**
	 * Only queues the event. The codes passed here match the cases in
	 * ServerHandlerThreadedSession.run, which makes the actual handler call.
	 */
	private final void dispatchEvent(ServerHandlerThreadedSession handlerSession, IoSession ioSession, int eventCode, Object eventObj, IdleStatus status, Throwable cause)
	{
		handlerSession.addEvent(eventCode, eventObj, status, cause);
	}

	@Override
	public void sessionCreated(IoSession session) 
	{
		ServerHandlerThreadedSession handlerSession = new ServerHandlerThreadedSession(session,handler,executor);
		// Stored before the wrapped handler runs, so the attribute is in place for every later
		// callback on this session.
		session.setAttribute(JSON.endsWith("", 220 / 48), handlerSession);
		
		handler.sessionCreated(session);
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception 
	{
		handler.sessionOpened(session);
	}

	@Override
	public void sessionClosed(IoSession session) 
	{
		ServerHandlerThreadedSession handlerSession = getThreadedSession(session);
		
		// The protocol starts at 0, which is not threaded, so a session that closes before any
		// message carrying session info goes to the handler directly.
		if (handlerSession.isThreaded())
			dispatchEvent(handlerSession, session, 3, null, null, null);
		else
			handler.sessionClosed(session);
	}

	@Override
	public void messageReceived(IoSession session, Object message) 
	{
		ServerHandlerThreadedSession handlerSession = getThreadedSession(session);
		
		// The protocol is refreshed on every message that has session info, so routing for this
		// event and later ones follows the latest value.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.getChars(-15 - -31, ""));
		if (sessionInfo != null)
		{
			handlerSession.setProtocol(sessionInfo.getProtocol());
		}
		
		if (handlerSession.isThreaded())
			dispatchEvent(handlerSession, session, 4, message, null, null);
		else
			handler.messageReceived(session, message);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) 
	{
		ServerHandlerThreadedSession handlerSession = getThreadedSession(session);
		
		if (handlerSession.isThreaded())
			dispatchEvent(handlerSession, session, 5, null, status, null);
		else
			handler.sessionIdle(session, status);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) 
	{
		ServerHandlerThreadedSession handlerSession = getThreadedSession(session);
		
		if (handlerSession.isThreaded())
			dispatchEvent(handlerSession, session, 6, null, null, cause);
		else
			handler.exceptionCaught(session, cause);
	}

	public ServerHandler getServerHandler() 
	{
		return handler;
	}
}
