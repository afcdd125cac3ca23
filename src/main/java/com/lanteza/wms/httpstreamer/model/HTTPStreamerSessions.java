package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Manages HTTP streamer sessions.
 *
 */
public class HTTPStreamerSessions
{
	public static final int HTTPORIGINMAP_TIMEOUT = 3600000;

	class HTTPOriginSession
	{
		public String sessionId = null;
		public String httpOriginId = null;
		public long lastRemoveTC = -1;
	}

	private Object lock = new Object();
	private Map<String, IHTTPStreamerSession> sessionMap = new HashMap<String, IHTTPStreamerSession>();
	
	private Map<String, HTTPOriginSession> httpOriginSessionMap = new HashMap<String, HTTPOriginSession>();
	private Map<String, HTTPOriginSession> sessionIdOriginMap = new HashMap<String, HTTPOriginSession>();
	private IVHost vHost = null;
	private List<IHTTPStreamerSessionNotify> sessionNotifyListeners = new ArrayList<IHTTPStreamerSessionNotify>();

	public HTTPStreamerSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	@NoMBean
	public void doWatchdog()
	{
		try
		{
			checkHTTPOriginTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.getChars(-46 - -37, ""), e);
		}
	}
	
	/**
	 * Gets the lock object
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public void checkHTTPOriginTimeout()
	{
		List<HTTPOriginSession> httpOriginSessionMapValues = null;
		synchronized (lock)
		{
			if (httpOriginSessionMap.size() > 0)
			{
				httpOriginSessionMapValues = new ArrayList<HTTPOriginSession>();
				httpOriginSessionMapValues.addAll(httpOriginSessionMap.values());
			}
		}

		if (httpOriginSessionMapValues != null)
		{
			long currentTimeTC = System.currentTimeMillis();
			
			for(HTTPOriginSession session : httpOriginSessionMapValues)
			{
				boolean doRelease = false;
				synchronized (lock)
				{
					if (session.lastRemoveTC < 0)
						continue;

					if (sessionMap.containsKey(session.sessionId))
						continue;
					
					if (currentTimeTC - session.lastRemoveTC < HTTPStreamerSessions.HTTPORIGINMAP_TIMEOUT)
						continue;
					
					httpOriginSessionMap.remove(session.httpOriginId);
					sessionIdOriginMap.remove(session.sessionId);			
					
					doRelease = true;
				}
				
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.getChars(60 - 31, "")+session.httpOriginId+""+session.sessionId+Base64.getChars(22 + 30, ""));						
				
				if (doRelease)
					releaseSessionId(session.sessionId);
			}
		}
	}
	
	/**
	 * 
	 * Maps the HTTP origin server's session id to a streamer session id.
	 * 
	 * @param httpOriginSessionId
	 * @return
	 */
	public String httpOriginIdToSessionId(String httpOriginSessionId)
	{
		String streamerSessionId = null;
		boolean isNew = false;
		
		HTTPOriginSession httpOriginSession = null;

		synchronized (lock)
		{
			httpOriginSession = httpOriginSessionMap.get(httpOriginSessionId);
			if (httpOriginSession == null)
			{
				httpOriginSession = new HTTPOriginSession();
				httpOriginSession.sessionId = getNextSessionId();
				httpOriginSession.httpOriginId = httpOriginSessionId;
				httpOriginSessionMap.put(httpOriginSessionId, httpOriginSession);
				sessionIdOriginMap.put(httpOriginSession.sessionId, httpOriginSession);
				isNew = true;
			}
			streamerSessionId = httpOriginSession.sessionId;
		}
		
		if (isNew)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.getChars(21 + 113, "") + httpOriginSession.httpOriginId + "" + httpOriginSession.sessionId + Base64.getChars(29 * 51, ""));
		}
		
		return streamerSessionId;
	}
	
	/**
	 * 
	 * Marks the given streamer session as removed. If the HTTP origin server recreates the session then it will have the same session id.
	 * 
	 * @param sessionId
	 */
	public void removeHTTPOriginSession(String sessionId)
	{
		HTTPOriginSession httpOriginSession = null;
		
		synchronized (lock)
		{
			httpOriginSession = sessionIdOriginMap.get(sessionId);
			if (httpOriginSession != null)
			{
				httpOriginSession.lastRemoveTC = System.currentTimeMillis();
			}
		}
		
		if (httpOriginSession != null)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(JSON.endsWith("", 617 / 97) + httpOriginSession.httpOriginId + "" + httpOriginSession.sessionId + JSON.endsWith("", -40 - 50));
		}
	}
	
	/**
	 * 
	 * Checks if the streamer session has timed out.
	 * 
	 * @param sessionTimeout
	 */
	public void checkTimeout(long sessionTimeout)
	{
		List<String> sessionIds = getSessionIds();
		
		for(String sessionId : sessionIds)
		{
			if (sessionId == null)
				continue;
			
			boolean isTimeout = false;
			IHTTPStreamerSession httpStreamerSession = null;
			IApplicationInstance appInstance = null;
			
			synchronized(lock)
			{
				httpStreamerSession = sessionMap.get(sessionId);
				if (httpStreamerSession == null)
					continue;

				synchronized (httpStreamerSession.getLock())
				{
					if (httpStreamerSession.isTimeout(sessionTimeout))
					{
						isTimeout = true;
						appInstance = httpStreamerSession.getAppInstance();
						try
						{
							((HTTPStreamerSessionBase)httpStreamerSession).shutdownLocked();
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.getChars(9 * 59, ""), e);
						}
					}
				}
				
				if (isTimeout)
					removeSession(sessionId);
			}
			
			if (isTimeout)
			{
				try
				{
					httpStreamerSession.shutdown();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.getChars(55 + 27, ""), e);
				}
				
				try
				{
					notifySessionDestroy(httpStreamerSession);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.endsWith("", 193 / 39), e);
				}
				
				if (appInstance != null)
				{
					try
					{
						appInstance.notifyHTTPSessionDestroy(httpStreamerSession);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.endsWith("", 3 * 23), e);
					}
					
					try
					{
						appInstance.getModFunctions().onHTTPSessionDestroy(httpStreamerSession);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.getChars(970 / 172, ""), e);
					}
					
					if (httpStreamerSession instanceof IHTTPSessionNotify)
					{
						try
						{
							((IHTTPSessionNotify)httpStreamerSession).notifyHTTPSessionDestroy(appInstance, httpStreamerSession);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.getChars(15 * 61, ""), e);
						}
					}
				}
			}
		}
	}

	/**
	 * 
	 * Returns the next session id.
	 * 
	 * @return session id value
	 */
	public String getNextSessionId()
	{
		return getNextSessionId(null);
	}
	
	/**
	 * 
	 * Returns the next session id.
	 * If the suggestion value is not available then a new value will be used.
	 * 
	 * @param sessionIdSuggestion session id suggestion
	 * @return session id value
	 */
	public String getNextSessionId(String sessionIdSuggestion)
	{
    	int sessionIdSuggv = -1;
    	if (sessionIdSuggestion != null)
    	{
			try
			{
				sessionIdSuggv = Integer.parseInt(sessionIdSuggestion);
			}
			catch(Exception e)
			{
			}
    	}
		
		RandomIdGenerator clientIdGenerator = Server.getInstance().getClientIdGenerator();
		
		int sessionIdv = -1;
		if (sessionIdSuggv > 0)
		{
			sessionIdv = clientIdGenerator.tryToGetId(sessionIdSuggv);
		}
		
		if (sessionIdv <= 0)
			sessionIdv = clientIdGenerator.getNextId();
		
		String sessionId = "" + sessionIdv;

		return sessionId;
	}

	/**
	 * 
	 * Releases the session id so it can be used on another session.
	 * 
	 * @param sessionId session id to release
	 */
	public void releaseSessionId(String sessionId)
	{
		int sessionIdv = -1;
		try
		{
			sessionIdv = Integer.parseInt(sessionId);
		}
		catch(Exception e)
		{
		}

		if (sessionIdv >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(sessionIdv);
	}

	/**
	 * Returns a list of the session ids in use.
	 * @return session id list
	 */
	public List<String> getSessionIds()
	{
		List<String> ids = new ArrayList<String>();
		synchronized(lock)
		{
			ids.addAll(sessionMap.keySet());
		}
		return ids;
	}

	/**
	 * Returns an IHTTPStreamerSession when given a sessionId
	 * @param sessionId the session Id as a String value
	 * @return the HTTPStreamerSession
	 */
	public IHTTPStreamerSession getSession(String sessionId)
	{
		IHTTPStreamerSession httpStreamerSession = null;
		
		synchronized(lock)
		{
			if (sessionId != null)
				httpStreamerSession = sessionMap.get(sessionId);
		}
		
		return httpStreamerSession;
	}

	/**
	 * Returns an IHTTPStreamerSession when given a sessionId
	 * @param sessionId the session Id as a String value
	 * @param touch updates the session timeout with the current time
	 * @return the HTTPStreamerSession
	 */
	public IHTTPStreamerSession getSession(String sessionId, boolean touch)
	{
		IHTTPStreamerSession httpStreamerSession = null;
		
		synchronized(lock)
		{
			if (sessionId != null)
				httpStreamerSession = sessionMap.get(sessionId);
			
			if (httpStreamerSession != null)
				httpStreamerSession.touch(System.currentTimeMillis());
		}
		
		return httpStreamerSession;
	}

	/**
	 * Removes an IHTTPStreamerSession when given a sessionId
	 * @param sessionId the session Id as a String value
	 * @return the HTTPStreamerSession
	 */
	public IHTTPStreamerSession removeSession(String sessionId)
	{
		IHTTPStreamerSession httpStreamerSession = null;
		boolean doRelease = true;
		synchronized(lock)
		{
			httpStreamerSession = sessionMap.remove(sessionId);
			if (httpStreamerSession != null && httpStreamerSession.isHTTPOrigin())
			{
				removeHTTPOriginSession(sessionId);
				doRelease = false;
			}
		}

		if (doRelease)
			releaseSessionId(sessionId);
		
		return httpStreamerSession;
	}

	/**
	 * Add a session to the session list
	 * @param httpStreamerSession the session to add
	 * @return the session added
	 */
	public IHTTPStreamerSession addSession(IHTTPStreamerSession httpStreamerSession)
	{
		synchronized(lock)
		{
			httpStreamerSession.setVHost(vHost);
			sessionMap.put(httpStreamerSession.getSessionId(), httpStreamerSession);
		}
		return httpStreamerSession;
	}
	
	/**
	 * Returns the VHost object associated with this sessions instance
	 */
	public IVHost getVHost()
	{
		return vHost;
	}

	public void addSessionListener(IHTTPStreamerSessionNotify notify)
	{
		synchronized(sessionNotifyListeners)
		{
			sessionNotifyListeners.add(notify);
		}
	}
	
	public void removeSessionListener(IHTTPStreamerSessionNotify notify)
	{
		synchronized(sessionNotifyListeners)
		{
			sessionNotifyListeners.remove(notify);
		}
	}

	public void notifySessionCreate(IHTTPStreamerSession httpStreamerSession)
	{
		ArrayList<IHTTPStreamerSessionNotify> sessionNotifyListenersCopy = null;
		
		synchronized(sessionNotifyListeners)
		{
			sessionNotifyListenersCopy = new ArrayList<IHTTPStreamerSessionNotify>(sessionNotifyListeners);
		}
		
		for(IHTTPStreamerSessionNotify notify : sessionNotifyListenersCopy)
		{
			notify.onHTTPStreamerSessionCreate(httpStreamerSession);
		}
		
	}

	public void notifySessionDestroy(IHTTPStreamerSession httpStreamerSession)
	{
		ArrayList<IHTTPStreamerSessionNotify> sessionNotifyListenersCopy = null;
		synchronized(sessionNotifyListeners)
		{
			sessionNotifyListenersCopy = new ArrayList<IHTTPStreamerSessionNotify>(sessionNotifyListeners);
		}
		
		for(IHTTPStreamerSessionNotify notify : sessionNotifyListenersCopy)
		{
			notify.onHTTPStreamerSessionDestroy(httpStreamerSession);
		}
	}

}
