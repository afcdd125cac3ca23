/*
 * Contract of a cache source: its naming, path, reader class, block size, properties and
 * time-to-live bounds. It also creates new cache items and loads stored ones, with or without a
 * known length and last-modified time.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.WMSProperties;

public interface IMediaCacheSource
{
	public String getName();

	public String getSourcePath();

	public void setName(String name);

	public String getDescription();

	public void setDescription(String desc);

	public String getBaseClass();

	public void setBaseClass(String baseClass);

	public void setSourcePath(String sourcePath);

	public void setDefaultBlockSize(int len);

	public void setProperties(WMSProperties properties);

	public void setReaderClass(String readerClass);

	public long getMinTimeToLive();

	public void setMinTimeToLive(long minTimeToLive);

	public long getMaxTimeToLive();

	public void setMaxTimeToLive(long maxTimeToLive);

	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem storeItem);

	public WMSProperties getProperties();

	public String getReaderClass();

	public int getDefaultBlockSize();

	public MediaCache getMediaCache();

	public void setMediaCache(MediaCache mediaCache);

	public MediaCachePerformanceCounter getPerformanceCount();

	public boolean isReadAhead();

	public int getReadAheadThreshold();

	/**
	 * MediaCacheSources asks sources in the order they were added and takes the first that answers
	 * true, so overlapping sources depend on that order.
	 */
	public boolean canHandle(String mediaUrl);

	public IMediaCacheItem newCacheItem(String mediaName);

	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem storeItem, long len, long lastModified);
}
