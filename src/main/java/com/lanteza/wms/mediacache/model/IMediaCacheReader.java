/*
 * Positioned reader over a cached item: open, seek, read into a buffer, close.
 * MediaCacheReaderBase has matching item, position and opaque-object members.
 */
package com.lanteza.wms.mediacache.model;

public interface IMediaCacheReader
{
	public void setMediaCacheItem(MediaCacheItemBase mediaCacheItem);

	public MediaCacheItemBase getMediaCacheItem();

	public Object getOpaqueObject();

	public void setOpaqueObject(Object opaqueObject);

	public void open();

	public void close();

	public long length();

	public long lastModified();

	public long getFilePointer();

	public void seek(long pos);

	public int read(byte[] buffer, int offset, int len);
}
