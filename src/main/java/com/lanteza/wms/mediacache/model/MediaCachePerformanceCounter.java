/*
 * Seven AtomicLong byte totals, each with an inc method that adds the given count through
 * addAndGet and a getter that reads it. Callers on different threads therefore need no extra lock.
 * No reset exists, so totals change only by increments.
 */
package com.lanteza.wms.mediacache.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Byte counts of media cache reads, by where they were served from; read through JMX.
 */
public class MediaCachePerformanceCounter
{
	private AtomicLong hitPendingWrites = new AtomicLong();
	private AtomicLong hitStore = new AtomicLong();
	private AtomicLong missNotInCache = new AtomicLong();
	private AtomicLong missStoreFull = new AtomicLong();
	private AtomicLong missWriteFull = new AtomicLong();
	private AtomicLong readCache = new AtomicLong();
	private AtomicLong readSource = new AtomicLong();

	/**
	 * The count is added as given: a negative value lowers the total, and a sum past
	 * Long.MAX_VALUE wraps to negative.
	 */
	public void incHitPendingWrites(long count)
	{
		hitPendingWrites.addAndGet(count);
	}

	/**
	 * Each getter reads one counter on its own, so reading several does not give a consistent
	 * snapshot.
	 */
	public long getHitPendingWrites()
	{
		return hitPendingWrites.get();
	}

	public void incHitStore(long count)
	{
		hitStore.addAndGet(count);
	}

	public long getHitStore()
	{
		return hitStore.get();
	}

	public void incMissNotInCache(long count)
	{
		missNotInCache.addAndGet(count);
	}

	public long getMissNotInCache()
	{
		return missNotInCache.get();
	}

	public void incMissStoreFull(long count)
	{
		missStoreFull.addAndGet(count);
	}

	public long getMissStoreFull()
	{
		return missStoreFull.get();
	}

	public void incMissWriteFull(long count)
	{
		missWriteFull.addAndGet(count);
	}

	public long getMissWriteFull()
	{
		return missWriteFull.get();
	}

	public void incReadCache(long count)
	{
		readCache.addAndGet(count);
	}

	public long getReadCache()
	{
		return readCache.get();
	}

	public void incReadSource(long count)
	{
		readSource.addAndGet(count);
	}

	public long getReadSource()
	{
		return readSource.get();
	}
}
