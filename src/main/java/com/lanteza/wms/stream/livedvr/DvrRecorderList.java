/*
 * Holds a virtual host's DVR recorder definitions in a concurrent map keyed by name.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The DVR recorder definitions of a virtual host, by name.
 */
public class DvrRecorderList
{
	private final Map<String, DvrRecorderItem> dvrRecorderDefs = new ConcurrentHashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		// Returns the live map itself, so changes made through it are seen by the lookups below.
		return dvrRecorderDefs;
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		// A null name gives null (or false below) rather than reaching ConcurrentHashMap, which
		// throws on null keys.
		return name == null ? null : dvrRecorderDefs.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		return name != null && dvrRecorderDefs.containsKey(name);
	}
}
