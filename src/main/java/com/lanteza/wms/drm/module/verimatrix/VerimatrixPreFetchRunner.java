/*
 * Caches Verimatrix key responses by position id and fills the cache either on demand or ahead of
 * time. getKey checks the shared resourceList and, on a miss, requests the key synchronously.
 * preFetchKey queues a resource and submits this object to the thread pool, where run drains
 * fetchQueue into the same cache. trim evicts idle entries, deactivate stops further work, lock
 * guards all shared state, and init must be called before keys are requested.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	/**
	 * Idle limit in milliseconds: 10 * 60 * 1000 = 600000, which is ten minutes.
	 */
	protected int trimTimeout = 10 * 60 * 1000; 

	//Setup
	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module) {
		this.threadPool = threadPool;
		this.module = module;
	}
	
	//Key fetching and pre-fetching
	public VerimatrixResource getKey(String streamName, long position, String contentId, int resourceType)
	{
		VerimatrixResource key = null;
		
		// The cache key joins contentId, streamName, position and a suffix chosen by resourceType,
		// so each stream type gets its own entry.
		String positionId = VerimatrixResource.getPositionId(streamName, position, contentId, resourceType);
		
		//Check to see if we can find a cached version
		if (key == null)
		{
			// Only the map read is locked, and the network request below runs outside the lock, so
			// other callers are not blocked while it waits.
			synchronized(lock) {
				key = resourceList.get(positionId);
			}
			
			if (key != null && module.debugLog) {
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.getChars(23 * 31, "") + positionId);
			}
		}
		
		//Request directly
		if(key == null) {
			try
			{
				// When the key server for this type is reported unavailable, no request is made
				// and the method returns null.
				if(module.isServerAvailable(resourceType) == false) {
					//Move on
				} else {
					VerimatrixKeyResponse res = null;
					
					if(resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH) {
						res = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.smoothRequestTimeout, module.smoothKeyServerSecure, streamName, contentId, position, resourceType);
					} else if(resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO){
						res = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.cupertinoRequestTimeout, module.cupertinoKeyServerSecure, streamName, contentId, position, resourceType);
					} else {
						res = VerimatrixUtils.vermatrixKeyFileRequest(module.mpegdashKeyServerIpAddress, module.mpegdashKeyServerPort, module.mpegdashRequestTimeout, module.mpegdashKeyServerSecure, streamName, contentId, position, resourceType);						
					}
				
					// Only a good key is cached. After a bad response key stays null, so the next
					// call for this position asks the server again.
					if(res.isGoodKey()) {
						key = new VerimatrixResource(streamName, position, contentId, resourceType);
						key.key = res.key;
						key.location = res.location;
						key.locationBase = res.locationBase;
						key.lastAccess = System.currentTimeMillis();
						
						if(resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH) {
							key.keyId =  res.keyId;
							key.laurl = res.laurl;
							key.lauurl = res.lauurl;
						}
						
						synchronized(lock) {
							resourceList.put(positionId, key);
						}					
					}
				}
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.getChars(51 - 13, ""), e);
			}		
			
			if(key != null && module.debugLog) {
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.getChars(57 * 51, "") + positionId + JSON.endsWith("", 414 / 97) + BufferUtils.encodeHexString(key.key));
			}
		} 
		
		if(key == null && module.debugLog) {
			WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.getChars(-34 - 37, "") + positionId);
		}		
		
		return key;
	}
	
	public void preFetchKey(String streamName, long position, String contentId, int resourceType)
	{	
		preFetchKey(new VerimatrixResource(streamName, position, contentId, resourceType));
	}
	
	public void preFetchKey(VerimatrixResource resource)
	{
		String positionId = resource.getPositionId();
		
		long now = System.currentTimeMillis();

		//See if its cached
		synchronized(lock) {
        	VerimatrixResource key = resourceList.get(positionId);
        	if(key != null) {        
        		// A cache hit only refreshes lastAccess, which postpones eviction by trim.
        		key.lastAccess = now;
        	} else if (fetchQueue.contains(resource)) {
        		//Already in queue
        	} else {
        		// contains relies on VerimatrixResource.equals, so a second request for the same
        		// stream, position, content id and type is not queued twice.
        		fetchQueue.add(resource);
        	}
        	
        	// Called while lock is held. Java monitors are re-entrant, so runIfNeeded can take the
        	// same lock again.
        	runIfNeeded();
        }
	}	
	
	public void clearCache()
	{
		synchronized(lock) {
			resourceList.clear();
		}
	}
	
	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}

	public boolean isRunning()
	{
		synchronized(lock) {
			return this.isRunning;
		}
	}
	
	
	//Running
	protected void runIfNeeded()
	{
        synchronized(lock)
        {
            // isRunning keeps at most one pool task draining the queue at a time. run clears it
            // when the queue is empty or the runner is inactive.
            if (active && !isRunning && isWorkWaiting())
            {
            	isRunning = true;
            	threadPool.execute(this);
            }
        }
	}
	
	
	public boolean isWorkWaiting()
	{
		synchronized(lock)
        {
			return fetchQueue.size() > 0;
        }
	}
	
	public void deactivate()
	{
        synchronized(lock)
        {
        	active = false;
        }
	}	
	
	public void trim()
	{
		List<VerimatrixResource> keys = new ArrayList<VerimatrixResource>();
		
		synchronized(lock) {
			if(active == false) {
				return;
			} else {
				// The values are copied under the lock and checked one by one afterwards, so
				// prefetches can take the lock between entries.
				keys.addAll(resourceList.values());
			}
		}
		
		long now = System.currentTimeMillis();		
		for(VerimatrixResource key: keys) {
			String positionId = key.getPositionId();
			
			boolean wasRemoved = false;
			
			//Drop entries not accessed within the trim timeout
			synchronized(lock) {
	        	// With the default 600000 ms timeout, an entry last accessed 700000 ms ago is
	        	// removed, while one accessed 500000 ms ago stays.
	        	if(now - key.lastAccess > trimTimeout) {
	        		resourceList.remove(positionId);
	        		wasRemoved = true;
	        	}
	        	
	        	// If the runner is deactivated during the scan, trimming ends at once and the
	        	// remaining entries are left as they are.
	        	if(active == false) {
					return;
				}
	        }			
			
			if(wasRemoved && module.debugLog) {
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.getChars(563 / 181, "") + positionId);
			}
		}
	}

	//Tasks
	public void run()
	{
		VerimatrixResource resource = null;
		
		while(true) {
			
			try
			{
				// The first pass starts with no resource, so it only dequeues. Each later pass
				// fetches the entry taken at the end of the previous pass.
				if(resource == null) {
					//no-op
				} else if(module.isServerAvailable(resource.resourceType) == false) {
					//Move on
				} else {
					VerimatrixKeyResponse res = null;
					
					if(resource.resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH) {
						// Prefetches use the module's pingTimeout, not the per-type request
						// timeout that getKey uses.
						res = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.pingTimeout, module.smoothKeyServerSecure, resource.streamName, resource.contentId, resource.position, resource.resourceType);
					} else if(resource.resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO) {
						res = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.pingTimeout, module.cupertinoKeyServerSecure, resource.streamName, resource.contentId, resource.position, resource.resourceType);
					} else {
						res = VerimatrixUtils.vermatrixKeyFileRequest(module.mpegdashKeyServerIpAddress, module.mpegdashKeyServerPort, module.pingTimeout, module.mpegdashKeyServerSecure, resource.streamName, resource.contentId, resource.position, resource.resourceType);
					}
					
					if(res.isGoodKey()) {
						String positionId = resource.getPositionId();
						
						resource.key = res.key;
						resource.location = res.location;
						resource.locationBase = res.locationBase;
						resource.lastAccess = System.currentTimeMillis();
						
						synchronized(lock) {
							resourceList.put(positionId, resource);					
						}					
					}
				}
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.getChars(51 * 59, ""), e);
			}
			
			//Cleanup
			synchronized(lock) {
				// isRunning is cleared and the task returns inside one locked block, so a
				// preFetchKey that queues work right afterwards sees isRunning false and submits a
				// new task.
				if(active == false || fetchQueue.size() <= 0) {	
					isRunning = false;	
					return;
				} else {
					resource = fetchQueue.remove(0);
				}
			}
		}
	}
}
