/*
 * Creates a chunk memory cache from a class name. It instantiates the named class by reflection
 * and keeps the object only if it implements IDvrChunkMemoryCache. It then initializes the cache
 * with the given stream store. Any failure returns null instead of throwing.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory {

	private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;
	
	
	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore ds, String mcClazz)
	{
		IDvrChunkMemoryCache chunkCache = null;
		
		try
		{
			// This needs a public no-argument constructor; a missing class or constructor, or a
			// null name, ends in the catch below.
			Object inst = Class.forName(mcClazz).newInstance();
			
			if (!(inst instanceof IDvrChunkMemoryCache)) {
				WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(-42 - 32, "")+ mcClazz + JSON.endsWith("", 18 - 49));
				// Clearing inst lets the cast succeed and skips init, so a class of the wrong type
				// yields null.
				inst = null;
			}
		
			chunkCache = (IDvrChunkMemoryCache) inst;
			
			if (chunkCache != null)
				chunkCache.init(ds);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 34 - 33), e);
		}
	
		
		return chunkCache;
	}
	
}
