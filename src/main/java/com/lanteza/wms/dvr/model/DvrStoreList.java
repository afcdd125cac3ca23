/*
 * Keeps named DVR store definitions in a concurrent map, which callers fill through
 * getDvrStoreDefs.
 */
package com.lanteza.wms.dvr.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The DVR store definitions of a virtual host, by name.
 */
public class DvrStoreList
{
	private final Map<String, DvrStoreItem> dvrStoreDefs = new ConcurrentHashMap<String, DvrStoreItem>();

	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return dvrStoreDefs;
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		// A null name gives null without reaching the map, which does not accept null keys.
		return name == null ? null : dvrStoreDefs.get(name);
	}

	public boolean containsDvrStoreDef(String name)
	{
		return name != null && dvrStoreDefs.containsKey(name);
	}
}
