package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

/**
 * An index of a media file kept in the media index cache.
 */
public interface IMediaIndexItem
{
	public String getChecksum();
	public void setChecksum(IRandomAccessReader randomAccessReader);
	public long getExtent();
	public boolean isHitEnd();
	public long getLastAccessed();
	public void setLastAccessed(long lastAccessed);
	/**
	 * Public and typed to this interface, so callers get an IMediaIndexItem back without a cast.
	 */
	public IMediaIndexItem clone();
}
