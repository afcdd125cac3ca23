/*
 * Holds an identifier and named boolean, int and long properties behind one lock, so values can be
 * set and read from different threads.
 */
package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of a store's main manifest (its identifier and its typed properties).
 */
public class DvrManifestHolder
{
	private final String guid;
	/**
	 * Each setter boxes its value; a getter returns its default when the name is missing or holds
	 * an unsuitable type.
	 */
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public DvrManifestHolder(String guid)
	{
		this.guid = guid;
	}

	public synchronized void setProperty(String name, boolean value)
	{
		properties.put(name, Boolean.valueOf(value));
	}

	public synchronized void setProperty(String name, int value)
	{
		properties.put(name, Integer.valueOf(value));
	}

	public synchronized void setProperty(String name, long value)
	{
		properties.put(name, Long.valueOf(value));
	}

	public synchronized boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = properties.get(name);
		// Only a stored Boolean counts, so a name set through the int setter reads as the default
		// here.
		return (value instanceof Boolean) ? ((Boolean)value).booleanValue() : defaultValue;
	}

	public synchronized int getPropertyInt(String name, int defaultValue)
	{
		Object value = properties.get(name);
		// Any Number is accepted, so a long read as int is narrowed: 5,000,000,000 comes back as
		// 705,032,704.
		return (value instanceof Number) ? ((Number)value).intValue() : defaultValue;
	}

	public synchronized long getPropertyLong(String name, long defaultValue)
	{
		Object value = properties.get(name);
		return (value instanceof Number) ? ((Number)value).longValue() : defaultValue;
	}

	@Override
	public String toString()
	{
		return "DvrManifestHolder[" + guid + "]" + properties;
	}
}
