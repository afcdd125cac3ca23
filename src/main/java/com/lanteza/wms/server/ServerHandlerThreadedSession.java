/*
 * Serializes one session's handler events on a shared executor. addEvent appends to a list under a
 * lock and submits this object only when no run is pending. run drains the list in arrival order
 * and calls the handler outside the lock. The scheduled flag, guarded by the same lock, keeps a
 * second drain from being submitted while one is pending or running.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	private boolean scheduled = false;
	private Object lock = new Object();
	
	/**
	 * Set through setProtocol by the handler adapter. It stays 0 until then, and isThreaded treats
	 * 0 as not threaded.
	 */
	private int protocol = 0;

	// protocol codes whose events are handed to the executor
	public boolean isThreaded()
	{
		return (
				(protocol == 1) ||
				(protocol == 4) ||
				(protocol == 16) ||
				(protocol == 17)
			);
	}
	
	public boolean isProtocolUnknown()
	{
		return (protocol == 0);
	}
	
	public void setProtocol(int prot)
	{
		protocol = prot;
	}

	public ServerHandlerThreadedSession(IoSession ioSession, ServerHandler handler, Executor executor) 
	{
		this.session = ioSession;
		this.handler = handler;
		this.executor = executor;
	}

	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();
	public void addEvent(int eventCode, Object eventObj, IdleStatus status, Throwable cause) 
	{
		synchronized(lock)
		{
			// consecutive idle events are collapsed into one
			boolean queueEvent = true;
			// Only idle codes are dropped, and only when the last queued event is also idle. For
			// example, queued [message, idle] plus another idle stays [message, idle], but an idle
			// arriving after the list has drained is queued again.
			if (eventCode == 5 && events.size()>0)
				if (events.getLast().getType() == 5)
					queueEvent = false;
			
			if (queueEvent)
			{
				events.add(new ServerHandlerEvent(eventCode, eventObj, status, cause));
				if (!scheduled) 
				{
					scheduled = true;
					executor.execute(this);
				}
			}
		}
	}

	public void run() 
	{
		while(true)
		{
			ServerHandlerEvent event = null;
			
			synchronized(lock)
			{
				// The empty check and the clearing of scheduled happen under the same lock as
				// addEvent. An event added right after this therefore sees scheduled as false and
				// submits a new run instead of being left unprocessed.
				event = events.poll();
				if (event==null)
				{
					// no more events
					scheduled = false;
					break;
				}
			}
			
			// Handler calls run outside the lock so other threads can keep queueing. An Exception
			// is logged at debug level, and the loop moves on to the next event.
			try
			{
				switch(event.getType())
				{
					case 1:
						handler.sessionCreated(session);
						break;
					case 2:
						handler.sessionOpened(session);
						break;
					case 3:
						handler.sessionClosed(session);
						break;
					case 4:
						handler.messageReceived(session, event.getMessage());
						break;
					case 5:
						handler.sessionIdle(session, event.getStatus());
						break;
					case 6:
						handler.exceptionCaught(session, event.getCause());
						break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(Base64.getChars(357, "")+e.toString());
			}
				
		}
	}
}
