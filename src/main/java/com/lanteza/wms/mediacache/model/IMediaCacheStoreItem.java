/*
 * A media item's place in a store: media, properties and block paths, its length and properties,
 * and a block mask byte array. The mask is set whole or updated from data with an offset and
 * length.
 */
package com.lanteza.wms.mediacache.model;

import java.util.Properties;

public interface IMediaCacheStoreItem
{
	public MediaCacheStore getStore();

	public String getMediaPath();

	public String getPropertiesPath();

	public String getBlockPath();

	public long length();

	public void setLength(long length);

	public Properties getProperties();

	public void setProperties(Properties properties);

	public byte[] getBlockMask();

	public void setBlockMask(byte data[]);

	public void updateBlockMask(byte data[], long offset, long len);

	public void initMedia(long size);
}
