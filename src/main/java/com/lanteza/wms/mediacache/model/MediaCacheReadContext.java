/*
 * Carries the reader on whose behalf IMediaCacheItem.read is called.
 */
package com.lanteza.wms.mediacache.model;

public class MediaCacheReadContext
{
	private IMediaCacheReader reader = null;

	public MediaCacheReadContext(IMediaCacheReader reader)
	{
		this.reader = reader;
	}

	public IMediaCacheReader getReader()
	{
		return reader;
	}
}
