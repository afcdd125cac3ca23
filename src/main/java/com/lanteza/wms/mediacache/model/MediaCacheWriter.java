package com.lanteza.wms.mediacache.model;

/**
 * Saves a block read from a source into the cache store, on the media cache's writer pool.
 */
public class MediaCacheWriter implements Runnable
{
	private IMediaCacheItem item = null;
	private MediaCacheBlockPtr blockPtr = null;

	public MediaCacheWriter(IMediaCacheItem item, MediaCacheBlockPtr blockPtr)
	{
		this.item = item;
		this.blockPtr = blockPtr;
	}

	/**
	 * Runs on a pool thread; all the work and its error handling belong to the item's saveBlock.
	 */
	public void run()
	{
		item.saveBlock(blockPtr);
	}
}
