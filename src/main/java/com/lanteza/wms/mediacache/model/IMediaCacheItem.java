/*
 * Contract of one cached media item, tied to a store item and a source, that reports its length
 * and time-to-live settings and reads bytes for a reader context. MediaCacheWriter runs saveBlock
 * on the writer pool and MediaCacheReadAhead runs readAhead. getSyncLock hands out the item's
 * read-write lock.
 */
package com.lanteza.wms.mediacache.model;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public interface IMediaCacheItem
{
	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem);

	public String getMediaName();

	public IMediaCacheSource getMediaCacheSource();

	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource);

	public IMediaCacheStoreItem getStoreItem();

	public IMediaCacheStoreItem getStoreItem(boolean create);

	public MediaCacheItemInfo getInfo();

	public WMSReadWriteLock getSyncLock();

	public boolean exists();

	public long length();

	public void setLength(long len);

	public void setLastModified(long lastModified);

	public void setMinTimeToLive(long minTimeToLive);

	public void setMaxTimeToLive(long maxTimeToLive);

	public int lock();

	public int unlock();

	public long read(MediaCacheReadContext readContext, long pos, byte[] buffer, long offset, long len);

	public void saveBlock(MediaCacheBlockPtr ptr);

	public void readAhead();

	public void close();
}
