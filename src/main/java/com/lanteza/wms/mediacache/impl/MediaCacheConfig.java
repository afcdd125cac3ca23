/*
 * Holds the media cache settings with their defaults, plus a source list, a store list and a set
 * of properties. configureMediaCache pushes the debug, context mapper, pool, pending-size and
 * stream-name flags onto a MediaCache and hands the properties to WMSProperties.cloneProperties.
 * log writes this object's toString, then the source list and the store list in that order.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheConfig
{
	/**
	 * These defaults are what configureMediaCache passes on for any setter that was never called.
	 */
	private int gcFrequency = 10000;
	private int cacheWriterPoolSize = 4;
	private int cacheReadAheadPoolSize = 2;	
	/**
	 * 200 * 1024 * 1024 is computed in int arithmetic and gives 209,715,200. That is below
	 * Integer.MAX_VALUE, so it is exact before it is widened to long. The same form at 2048 or
	 * more would overflow before the assignment.
	 */
	private long maxPendingWriteRequestSize = 200 * 1024 * 1024; // 200MB
	/**
	 * 100 * 1024 * 1024 = 104,857,600, also exact in int arithmetic.
	 */
	private long maxPendingReadAheadRequestSize = 100 * 1024 * 1024; // 100MB	
	
	/**
	 * Null by default and passed unchanged to setContextMapperClassStr.
	 */
	private String contextMapperClass = null;
	private boolean addFileExtensionIfNeeded = true;
	private boolean urlEscapeStreamNameSpaces = true;
	private boolean urlEscapeStreamNameAll = false;
	private boolean onStartReloadCache = false; 
	private boolean onStartReloadCacheVerifySource = true;
	private boolean debugLog = false;
	
	/**
	 * This object has no setter; callers fill in the instance that getProperties returns.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * Package-private and replaceable through the setters, so log uses whichever list is set at
	 * the time it is called.
	 */
	MediaCacheConfigSourceList sourceList = new MediaCacheConfigSourceList();
	MediaCacheConfigStoreList storeList = new MediaCacheConfigStoreList();
	
	@Override
	public String toString()
	{
		// Each field is appended as a label, its value and a separator, with properties last. A
		// null contextMapperClass appears as the text null through string concatenation.
		String str = JSON.endsWith("", 5);
		str += Base64.getChars(-2, "") + gcFrequency + Base64.getChars(8, "");
		str += Base64.getChars(2397, "") + cacheWriterPoolSize + Base64.getChars(3, "");
		str += Base64.getChars(319, "") + cacheReadAheadPoolSize + JSON.endsWith("", 93);
		str += JSON.endsWith("", 1521) + maxPendingWriteRequestSize + Base64.getChars(-82, "");
		str += Base64.getChars(4, "") + maxPendingReadAheadRequestSize + Base64.getChars(69, "");
		str += JSON.endsWith("", 36) + contextMapperClass + Base64.getChars(-6, "");
		str += JSON.endsWith("", 5) + addFileExtensionIfNeeded + Base64.getChars(399, "");
		str += Base64.getChars(184, "") + urlEscapeStreamNameSpaces + Base64.getChars(103, "");
		str += Base64.getChars(37, "") + urlEscapeStreamNameAll + Base64.getChars(4, "");
		str += JSON.endsWith("", 3245) + onStartReloadCache + Base64.getChars(-4, "");
		str += JSON.endsWith("", 136) + onStartReloadCacheVerifySource + Base64.getChars(4, "");
		str += Base64.getChars(561, "") + debugLog + JSON.endsWith("", 477);
		str += JSON.endsWith("", 945) + properties.toString();		
		return str + "";
	}
	
	/**
	 * Writes at info level. The two lists then log their own entries after this summary line.
	 */
	public void log()
	{
		WMSLoggerFactory.getLogger(MediaCacheConfig.class).info(this.toString());
		sourceList.log();
		storeList.log();
	}
	
	/**
	 * Copies the scalar settings and the properties only; the source and store lists are not
	 * applied here.
	 */
	public void configureMediaCache(MediaCache mediaCache)
	{
		mediaCache.setDebugLog(debugLog);
		mediaCache.setContextMapperClassStr(contextMapperClass);
		mediaCache.setGCFrequency(gcFrequency);
		mediaCache.setCacheWriterPoolSize(cacheWriterPoolSize);
		mediaCache.setCacheReadAheadPoolSize(cacheReadAheadPoolSize);
		mediaCache.setMaxPendingWriteRequestSize(maxPendingWriteRequestSize);
		mediaCache.setMaxPendingReadAheadRequestSize(maxPendingReadAheadRequestSize);
		
		mediaCache.setAddFileExtensionIfNeeded(addFileExtensionIfNeeded);
		mediaCache.setURLEscapeStreamNameSpaces(urlEscapeStreamNameSpaces);
		mediaCache.setURLEscapeStreamNameAll(urlEscapeStreamNameAll);
		
		WMSProperties.cloneProperties(this.properties, mediaCache.getProperties());
	}
	
	

	public int getGCFrequency()
	{
		return gcFrequency;
	}

	public void setGCFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}

	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}

	public void setCacheWriterPoolSize(int cacheWriterPoolSize)
	{
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}

	public int getCacheReadAheadPoolSize()
	{
		return cacheReadAheadPoolSize;
	}

	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize)
	{
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}

	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	public MediaCacheConfigSourceList getSourceList()
	{
		return sourceList;
	}

	public void setSourceList(MediaCacheConfigSourceList sourceList)
	{
		this.sourceList = sourceList;
	}

	public MediaCacheConfigStoreList getStoreList()
	{
		return storeList;
	}

	public void setStoreList(MediaCacheConfigStoreList storeList)
	{
		this.storeList = storeList;
	}

	/**
	 * Returns the field itself, so changes made by the caller are seen by the next
	 * configureMediaCache and toString.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextMapperClass()
	{
		return contextMapperClass;
	}

	public void setContextMapperClass(String contextMapperClass)
	{
		this.contextMapperClass = contextMapperClass;
	}

	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded)
	{
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}

	public boolean isURLEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}

	/**
	 * The parameter name differs, but the value sets the stream-name spaces flag.
	 */
	public void setURLEscapeStreamNameSpaces(boolean urlEscapeSPECIALCHARACTERS)
	{
		this.urlEscapeStreamNameSpaces = urlEscapeSPECIALCHARACTERS;
	}

	public boolean isURLEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}

	public void setURLEscapeStreamNameAll(boolean urlEscapeStreamNameAll)
	{
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}

	public boolean isOnStartReloadCache()
	{
		return onStartReloadCache;
	}

	public void setOnStartReloadCache(boolean onStartReloadCache)
	{
		this.onStartReloadCache = onStartReloadCache;
	}

	public boolean isOnStartReloadCacheVerifySource()
	{
		return onStartReloadCacheVerifySource;
	}

	public void setOnStartReloadCacheVerifySource(boolean onStartReloadCacheVerifySource)
	{
		this.onStartReloadCacheVerifySource = onStartReloadCacheVerifySource;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}	
	
}
