/*
 * Shared state for cache readers: the item, a current position and an opaque object for callers.
 * seek only stores the position, with no range check, and getFilePointer returns it.
 */
package com.lanteza.wms.mediacache.model;

public abstract class MediaCacheReaderBase
{
	protected MediaCacheItemBase mediaCacheItem = null;
	protected long pos = 0;
	protected Object opaqueObject = null;

	public MediaCacheItemBase getMediaCacheItem()
	{
		return mediaCacheItem;
	}

	public void setMediaCacheItem(MediaCacheItemBase mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public Object getOpaqueObject()
	{
		return opaqueObject;
	}

	public void setOpaqueObject(Object opaqueObject)
	{
		this.opaqueObject = opaqueObject;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		this.pos = pos;
	}
}
