package com.lanteza.wms.mediacache.model;

/**
 * Reads the pending read-ahead blocks of an item, on the media cache's read-ahead pool.
 */
public class MediaCacheReadAhead implements Runnable
{
	private IMediaCacheItem item = null;

	public MediaCacheReadAhead(IMediaCacheItem item)
	{
		this.item = item;
	}

	/**
	 * Any exception from readAhead goes to the thread running this task.
	 */
	public void run()
	{
		item.readAhead();
	}
}
