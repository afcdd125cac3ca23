/*
 * Keeps a registry of RTP sessions for one virtual host, keyed by string session id, and tells
 * registered listeners when sessions are created or destroyed. Ids come from the server-wide
 * client id generator as decimal strings and are handed back to it when a session is removed. The
 * session map and the listener list are each guarded by their own monitor, so lookups and listener
 * changes do not block each other. A typical sequence is getNextSessionId, build the session,
 * addSession, then notifySessionCreate; removeSession and notifySessionDestroy undo this.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vHost = null;
	private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();

	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	/**
	 * The id is the generator's next number as a decimal string, the form releaseSessionId parses
	 * back to return it.
	 */
	public String getNextSessionId()
	{
		return Server.getInstance().getClientIdGenerator().getNextId()+"";
	}
	
	public List<String> getSessionIds()
	{
		// Returns a copy taken under the lock, so callers can iterate it while sessions are added
		// or removed.
		List<String> l = new ArrayList<String>();
		synchronized (sessions)
		{
			l.addAll(sessions.keySet());
		}
		return l;
	}

	/**
	 * An id that does not parse as an integer, or is negative, is ignored: "abc" leaves idx at -1
	 * and nothing is released, while "42" releases 42.
	 */
	public void releaseSessionId(String sessionId)
	{
		int idx = -1;
		try
		{
			idx = Integer.parseInt(sessionId);
		}
		catch (Exception e)
		{
		}
		if (idx >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(idx);
	}

	public RTPSession getSession(String sessionId)
	{
		RTPSession rtpSession = null;
		synchronized(sessions)
		{
			rtpSession = sessions.get(sessionId);
		}
		return rtpSession;
	}
	
	/**
	 * The id is released whether or not a session was mapped under it; the return value is null
	 * when none was.
	 */
	public RTPSession removeSession(String sessionId)
	{
		RTPSession rtpSession = null;
		synchronized(sessions)
		{
			rtpSession = sessions.remove(sessionId);
		}
		
		releaseSessionId(sessionId);
	
		return rtpSession;
	}
	
	public RTPSession removeSession(RTPSession rtpSession)
	{
		RTPSession removedSession = null;
		synchronized(sessions)
		{
			removedSession = sessions.remove(rtpSession.getSessionId());
		}
		
		releaseSessionId(rtpSession.getSessionId());
	
		return removedSession;
	}

	/**
	 * The session is bound to this registry's vhost before it becomes visible in the map; an
	 * existing entry with the same id is replaced.
	 */
	public RTPSession addSession(RTPSession rtpSession)
	{
		synchronized(sessions)
		{
			rtpSession.setVHost(vHost);
			sessions.put(rtpSession.getSessionId(), rtpSession);
		}
		return rtpSession;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}

	public void addSessionListener(IRTPSessionNotify sessionNotify)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.add(sessionNotify);
		}
	}

	public void removeSessionListener(IRTPSessionNotify sessionNotify)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.remove(sessionNotify);
		}
	}
	
	/**
	 * Each stage has its own try block, so a failure in the registered listeners, the application
	 * instance or its module functions is logged and the later stages still run, in that order.
	 */
	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			notifySessionCreate(rtpSession);
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.endsWith("", 59*5), e);
		}
		
		try
		{
			appInstance.notifyRTPSessionCreate(rtpSession);
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.endsWith("", -17-(-2)), e);
		}
		
		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(rtpSession);
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.endsWith("", 61*45), e);
		}		
		
	}
	
	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			notifySessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.getChars(63-(-35), ""), e);
		}
		
		try
		{
			appInstance.notifyRTPSessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.endsWith("", 940/216), e);
		}
		
		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.getChars(21*7, ""), e);
		}		
		
	}

	public void notifySessionCreate(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> l = null; 
		
		synchronized (sessionListeners)
		{
			// Listeners are called on a snapshot outside the lock, so a callback may add or remove
			// listeners without a ConcurrentModificationException. An exception from one listener
			// skips the rest and propagates to the caller.
			l = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}
		
		for(IRTPSessionNotify sessionNotify : l)
		{
			sessionNotify.onRTPSessionCreate(rtpSession);
		}
		
		
	}

	public void notifySessionDestroy(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> l = null; 
		
		synchronized (sessionListeners)
		{
			l = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}
		
		for(IRTPSessionNotify sessionNotify : l)
		{
			sessionNotify.onRTPSessionDestroy(rtpSession);
		}		
		
	}

}
