/*
 * Keeps source config items keyed by id in a HashMap. putSource with an existing id replaces the
 * old item, and log visits entries in no fixed order.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class MediaCacheConfigSourceList
{
	Map<String, MediaCacheConfigSourceItem> items = new HashMap<String, MediaCacheConfigSourceItem>();
	
	public Map<String, MediaCacheConfigSourceItem> getItems()
	{
		return items;
	}

	public void putSource(String _id, MediaCacheConfigSourceItem source)
	{
		items.put(_id, source);
	}
	
	public MediaCacheConfigSourceItem getSource(String _id)
	{
		return items.get(_id);
	}
	
	public boolean containsKey(String _id)
	{
		return items.containsKey(_id);
	}
	
	public void log()
	{
		for(String name:items.keySet())
		{
			MediaCacheConfigSourceItem source = items.get(name);
			// Each entry is logged as its key, a separator and the item's toString, inside braces;
			// a null item would throw here.
			WMSLoggerFactory.getLogger(MediaCacheConfigSourceList.class).info("{" + name + JSON.endsWith("0+", 10) + source.toString() + "}");
		}		
	}

}
