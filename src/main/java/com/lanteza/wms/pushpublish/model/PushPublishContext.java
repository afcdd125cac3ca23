/*
 * Holds the push-publish state shared across a virtual host: profile maps keyed by unique name, a
 * counter that hands out map indexes, and cross sessions keyed by link ID. One lock guards the
 * profiles and the counter, and a second lock guards the cross sessions. doWatchdog drops invalid
 * cross sessions at most once every five seconds.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PushPublishContext
{
	public final static Class<PushPublishContext> CLASS = PushPublishContext.class;
	public final static String CLASSNAME = "PushPublishContext";

	private IVHost vhost = null;
	
	/**
	 * Guarded by profileLock, together with mapIndexCounter.
	 */
	private Map<String, HashMap<String, String>> profileData = new HashMap<String, HashMap<String, String>>();
	private Object profileLock = new Object();
	private int mapIndexCounter = 0;
	
	private long lastWatchdogTime = -1;
	private Map<String, IPushPublishCrossSession> crossSessions = new HashMap<String, IPushPublishCrossSession>();
	private Object crossSessionLock = new Object();
	
	public PushPublishContext(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public HashMap<String, String> getProfileData(String uniqueName)
	{
		synchronized(profileLock)
		{
			return profileData.get(uniqueName);
		}
	}

	/**
	 * Replaces any earlier entry for the same name and stores the given map itself.
	 */
	public void putProfileData(String uniqueName, HashMap<String, String> data)
	{
		synchronized(profileLock)
		{
			HashMap<String, String> oldValue = profileData.put(uniqueName, data);
		}
	}
	
	/**
	 * Increments under the lock, so concurrent callers get distinct values; the first call returns
	 * 1.
	 */
	public int getNextMapIndex()
	{
		synchronized(profileLock)
		{
			mapIndexCounter++;
			
			return mapIndexCounter;
		}
	}

	public void putCrossSession(String linkID, IPushPublishCrossSession crossSession)
	{
		synchronized(crossSessionLock)
		{
			crossSessions.put(linkID, crossSession);
		}
	}
	
	public IPushPublishCrossSession getCrossSession(String linkID)
	{
		synchronized(crossSessionLock)
		{
			return crossSessions.get(linkID);
		}
	}
	
	public IPushPublishCrossSession removeCrossSession(String linkID)
	{
		synchronized(crossSessionLock)
		{
			return crossSessions.remove(linkID);
		}
	}
	
	public void doWatchdog()
	{
		try
		{
			long curTime = System.currentTimeMillis();
			// Runs on the first call, then only when more than 5000 ms have passed. For example, a
			// pass at t=0 causes calls at t=3000 and at exactly t=5000 to skip, and a call at
			// t=5001 runs.
			if (lastWatchdogTime < 0 || curTime - lastWatchdogTime > 5*1000L)
			{
				lastWatchdogTime = curTime;
				synchronized(crossSessionLock)
				{					
					// Removing through the iterator while holding the lock avoids
					// ConcurrentModificationException and keeps other threads out during the
					// sweep.
					Iterator<Map.Entry<String, IPushPublishCrossSession>>  iter = crossSessions.entrySet().iterator();
					while(iter.hasNext())
					{
						Map.Entry<String, IPushPublishCrossSession> entry = iter.next();
						IPushPublishCrossSession crossSession = entry.getValue();
						if (!crossSession.isSessionValid())
							iter.remove();
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception from isSessionValid ends this pass. Because lastWatchdogTime was
			// already updated, the next sweep waits another five seconds.
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 1 + 50), e);
		}
	}
	
	/**
	 * Lets callers synchronize on the same monitor as the cross-session methods when they need
	 * several operations to happen as one.
	 */
	public Object getCrossSessionLock()
	{
		return crossSessionLock;
	}
}
