// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The named filters that each new session of a bind or connect gets, first one next to the transport.
 */
public class DefaultIoFilterChainBuilder
{
	private final List<Map.Entry<String, IoFilter>> entries = new ArrayList<Map.Entry<String, IoFilter>>();

	/**
	 * Accepts duplicate names; MINA throws IllegalArgumentException.
	 */
	public synchronized void addLast(String name, IoFilter filter)
	{
		entries.add(new AbstractMap.SimpleImmutableEntry<String, IoFilter>(name, filter));
	}

	/** A copy of the entries in chain order. */
	public synchronized List<Map.Entry<String, IoFilter>> getAll()
	{
		return new ArrayList<Map.Entry<String, IoFilter>>(entries);
	}
}
