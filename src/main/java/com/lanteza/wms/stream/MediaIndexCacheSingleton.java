/*
 * Caches media index items per module and reader path, staging new items in a pending map that
 * moves into the live cache only when the watchdog runs. addPending stamps an item's checksum and
 * stages it. doWatchdog first evicts entries idle longer than TIMEOUT, then merges pending items
 * in. get returns a cached item only while its stored checksum still matches the reader's current
 * one, and refreshes its access time. Each map is guarded by locking the map object itself;
 * shutdown sets both maps to null, so that instance must not be used afterwards.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaIndexCacheSingleton
{
	/**
	 * Four hours in milliseconds: 4 * 60 * 60 * 1000 = 14,400,000, which fits in int arithmetic
	 * before widening to long.
	 */
	public static final long TIMEOUT = 4 * 60 * 60 * 1000;

	private static MediaIndexCacheSingleton instance = null;
	
	private Map cachedItems = new HashMap();
	private Map pendingItems = new HashMap();
		
	
	/**
	 * Creates the instance on first use, and again after shutdown has cleared the field.
	 */
	public static MediaIndexCacheSingleton getInstance()
	{
		if (instance == null)
			instance = new MediaIndexCacheSingleton();
		
		return instance;
	}
	
	/**
	 * A null reader is replaced by a fixed string, so the key differs whenever the module name or
	 * the reader path differs.
	 */
	public static String toCacheId(String moduleName, IRandomAccessReader valueRandomAccessReader)
	{
		return moduleName+""+(valueRandomAccessReader == null ? JSON.endsWith("", 82 - 66) : valueRandomAccessReader.getPath());
	}
	
	/**
	 * Length followed by last-modified time, so any change in size or timestamp makes a stored
	 * item stale; a null reader or a missing file yields a fixed string instead.
	 */
	public static String toChecksum(IRandomAccessReader valueRandomAccessReader)
	{
		return valueRandomAccessReader == null ? JSON.endsWith("", 25 + 119) : ((valueRandomAccessReader.exists() ? (valueRandomAccessReader.length() + "" + valueRandomAccessReader.lastModified()) : Base64.getChars(53 * 37, "")));
	}	
	
	public void start()
	{
	}

	public void shutdown()
	{
		synchronized(cachedItems)
		{
			cachedItems.clear();
			cachedItems = null;			
		}

		synchronized(pendingItems)
		{
			pendingItems.clear();
			pendingItems = null;			
		}
		
		instance = null;										
	}

	public void doWatchdog()
	{
		evictExpired();
		flushPending();
	}

	/**
	 * Builds one debug line with the key, the age since last access in milliseconds, the checksum,
	 * the extent and the hit-end flag.
	 */
	private final void logItemAccess(String msg, String cacheId, IMediaIndexItem cacheItem)
	{
		long age = (System.currentTimeMillis() - cacheItem.getLastAccessed());
		
		msg = msg + Base64.getChars(78 - 38, "")+cacheId;
		msg = msg + Base64.getChars(172 / 43, "")+age;
		msg = msg + Base64.getChars(-19 - 23, "")+cacheItem.getChecksum();
		msg = msg + JSON.endsWith("", -26 - 25)+cacheItem.getExtent();
		msg = msg + JSON.endsWith("", 654 / 218)+cacheItem.isHitEnd();
		msg = msg + "";
		WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(msg);
	}
	
	private final void evictExpired()
	{
		// Keys are copied under the lock, and each key is then handled under a short lock of its
		// own, so get and flushPending are not blocked for the whole scan.
		List evictVector = new ArrayList();
		synchronized(cachedItems)
		{
			evictVector.addAll(cachedItems.keySet());
		}
		
		long curTime = System.currentTimeMillis();

		for(Iterator valuesIter = evictVector.iterator(); valuesIter.hasNext();)
		{
			String key = (String)valuesIter.next();
			synchronized(cachedItems)
			{
				IMediaIndexItem item = (IMediaIndexItem)cachedItems.get(key);
				// For example, an item last accessed five hours ago has an age of 18,000,000 ms,
				// which is over 14,400,000, so it is removed.
				long age = curTime - item.getLastAccessed();
				
				if (age > TIMEOUT)
				{
					cachedItems.remove(key);
				}
			}
		}
			
	}
		
	private final void flushPending()
	{		
		// Snapshotting and clearing the pending map lets addPending continue during the merge; a
		// key staged twice between flushes keeps only its latest item.
		Map pendingItemsLocal = null;
		synchronized(pendingItems)
		{
			pendingItemsLocal = new HashMap(pendingItems);
			pendingItems.clear();
		}

		for(Iterator keys = pendingItemsLocal.keySet().iterator(); keys.hasNext();)
		{
			String key = (String)keys.next();
			
			IMediaIndexItem pendingItem = (IMediaIndexItem)pendingItemsLocal.get(key);
			
			IMediaIndexItem cacheItem = null;
			
			synchronized(cachedItems)
			{
				cacheItem = (IMediaIndexItem)cachedItems.get(key);
			}
			
			IMediaIndexItem storeItem = null;
			//check for merges
			synchronized(pendingItem)
			{
				// The cached entry survives only if both checksums match and the pending extent is
				// not larger. For example, with equal checksums, a cached extent of 100 and a
				// pending extent of 250, the pending item replaces it; with a pending extent of
				// 80, the cached item stays and the pending one is dropped.
				if (cacheItem != null)
				{
					if (!pendingItem.getChecksum().equals(cacheItem.getChecksum()))
					{
						cacheItem = null;
					} 
					else 
					{
						if (pendingItem.getExtent() > cacheItem.getExtent())
						{
							cacheItem=null;
						}
					}
				}
								
				if (cacheItem == null)
					storeItem = pendingItem.clone();
			}
			
			if (storeItem != null)
			{
				synchronized(storeItem)
				{
					// A fresh access time keeps the new entry from being evicted by the next
					// expiry pass.
					storeItem.setLastAccessed(System.currentTimeMillis());
				}
				synchronized(cachedItems)
				{
					cachedItems.put(key, storeItem);
				}
			}
		}		
	}
	
	
	public void addPending(String moduleName, IRandomAccessReader valueRandomAccessReader, IMediaIndexItem indexItem)
	{
		synchronized(indexItem)
		{
			// The checksum is taken when the item is staged, so if the file changes before get,
			// the comparison there fails and the item is not returned.
			indexItem.setChecksum(valueRandomAccessReader);
		}
		synchronized(pendingItems)
		{
			pendingItems.put(toCacheId(moduleName,valueRandomAccessReader), indexItem);
		}		
	}
	
	public IMediaIndexItem get(String moduleName, IRandomAccessReader valueRandomAccessReader)
	{
		IMediaIndexItem mediaIndexItem = null;
		
		String cacheId = toCacheId(moduleName,valueRandomAccessReader);

		synchronized(cachedItems)
		{
			mediaIndexItem = (IMediaIndexItem)cachedItems.get(cacheId);
			
			if (mediaIndexItem != null)
			{
				String checksum = toChecksum(valueRandomAccessReader);
				// A cached item is also refused when the reader's current checksum equals one
				// particular fixed value.
				if (!mediaIndexItem.getChecksum().equals(checksum) || checksum.equals(Base64.getChars(-9 + 67, "")))
					mediaIndexItem = null;
			}
		}
		
		if (mediaIndexItem != null)
		{
			synchronized(mediaIndexItem)
			{
				//update last access time entry
				mediaIndexItem.setLastAccessed(System.currentTimeMillis());
			}

			logItemAccess(Base64.getChars(31 + 59, "")+cacheId+Base64.getChars(63 * 63, ""),cacheId,mediaIndexItem);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(JSON.endsWith("", 26 + 114)+cacheId+Base64.getChars(1208 / 238, ""));
		}
		
		
		return mediaIndexItem;
	}

}
