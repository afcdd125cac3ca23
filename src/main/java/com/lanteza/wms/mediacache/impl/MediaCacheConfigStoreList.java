/*
 * Ordered list of media cache config store items that can log each one.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MediaCacheConfigStoreList
{
	/**
	 * Package-private and returned directly by getItems, so callers share the same list.
	 */
	List<MediaCacheConfigStoreItem> items = new ArrayList<MediaCacheConfigStoreItem>();

	public List<MediaCacheConfigStoreItem> getItems()
	{
		return items;
	}

	public void addItem(MediaCacheConfigStoreItem item)
	{
		items.add(item);
	}

	public void log()
	{
		// Each item is logged on its own line, wrapped in braces.
		for(MediaCacheConfigStoreItem item : items)
			WMSLoggerFactory.getLogger(MediaCacheConfigStoreList.class).info("{" + item.toString() + "}");
	}
}
