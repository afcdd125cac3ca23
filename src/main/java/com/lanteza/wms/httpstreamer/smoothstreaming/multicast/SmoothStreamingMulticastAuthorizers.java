/*
 * Keeps a process-wide, lazily created registry that shares one listener thread per name among any
 * number of holders. Each acquire returns a new numeric handle and creates and starts the listener
 * only for the first holder of a name. Each release drops one handle and shuts the listener down
 * once no handle for that name is left. Both maps change only under the instance lock; listener
 * init and shutdown run after the lock is released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	class AuthorizerEntry
	{
		/**
		 * Every handle currently held on this entry; the listener is shut down when this set
		 * becomes empty.
		 */
		Set<Long> ids = new HashSet<Long>();
		String name = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
	
	private long nextId = 1;
	/**
	 * Both maps point at the same entries: the map by handle serves release and lookup, and the
	 * map by name lets acquire share an existing entry.
	 */
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByName = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();
	
	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;
	
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(staticLock)
		{
			if (instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			
			return instance;
		}
	}
	
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long id)
	{
		SmoothStreamingMulticastAuthorizer authorizer = null;
		
		Long key = new Long(id);
		synchronized(lock)
		{
			AuthorizerEntry authorizerEntry = entriesById.get(key);
			if (authorizerEntry != null)
				authorizer = authorizerEntry.authorizer;
		}
		
		return authorizer;
	}
	
	public boolean releaseAuthorizer(long id)
	{
		boolean released = false;
		
		Long key = new Long(id);
		SmoothStreamingMulticastAuthorizer releaseAuthorizer = null;
		AuthorizerEntry authorizerEntry = null;
	
		synchronized(lock)
		{
			// An unknown or already released id finds nothing here, and the method returns false.
			authorizerEntry = entriesById.remove(key);
			if (authorizerEntry != null)
			{
				released = true;
				authorizerEntry.ids.remove(key);
				if (authorizerEntry.ids.size() <= 0)
				{
					releaseAuthorizer = authorizerEntry.authorizer;
					entriesByName.remove(authorizerEntry.name);
				}
			}
		}
		
		if (releaseAuthorizer != null)
		{
			try
			{
				authorizerEntry.authorizer.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.endsWith("", 57 * 57), e);
			}
		}
		
		return released;
	}
	
	public long acquireAuthorizer(String name)
	{
		return acquireAuthorizer(name, 0);
	}
	
	public long acquireAuthorizer(String name, int port)
	{
		long id = -1;
		boolean newAuthorizer = false;
		SmoothStreamingMulticastAuthorizer createAuthorizer = null;
		AuthorizerEntry authorizerEntry = null;
		
		synchronized(lock)
		{
			authorizerEntry = entriesByName.get(name);
			if (authorizerEntry == null)
			{
				authorizerEntry = new AuthorizerEntry();
				authorizerEntry.name = name;
				authorizerEntry.authorizer = new SmoothStreamingMulticastAuthorizer(name);
				newAuthorizer = true;
				createAuthorizer = authorizerEntry.authorizer;

				entriesByName.put(name, authorizerEntry);
			}
			
			// Handles start at 1 and rise by one per call, so the same name yields distinct
			// handles. Acquiring one name twice gives 1 and 2; releasing 1 keeps the listener
			// running, and releasing 2 stops it.
			id = nextId;
			Long lid = new Long(nextId);
			authorizerEntry.ids.add(lid);

			entriesById.put(lid, authorizerEntry);
			
			nextId++;
		}
		
		if (newAuthorizer && createAuthorizer != null)
		{
			try
			{
				// Runs outside the lock, so resolving the host and opening the socket do not block
				// other acquire or release calls.
				createAuthorizer.init();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.endsWith("", 229 / 40), e);
			}
		}
		
		return id;		
	}
}
