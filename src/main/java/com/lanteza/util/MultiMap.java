package com.lanteza.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map from each key to the list of values put under it, in the order they were put; keys in the order first put.
 */
public class MultiMap<K, V>
{
	private Map<K, ArrayList<V>> map = new LinkedHashMap<K, ArrayList<V>>();

	/**
	 * The same value put twice is kept twice.
	 */
	public void put(K key, V value)
	{
		ArrayList<V> values = map.get(key);
		if (values == null)
		{
			values = new ArrayList<V>();
			map.put(key, values);
		}
		values.add(value);
	}

	/**
	 * The values put under key, or null.
	 */
	public ArrayList<V> get(K key)
	{
		// The list itself, not a copy: adding to it adds under key.
		return map.get(key);
	}

	public boolean containsKey(K key)
	{
		return map.containsKey(key);
	}

	public Set<K> keySet()
	{
		return map.keySet();
	}

	/**
	 * Count of keys.
	 */
	public int size()
	{
		return map.size();
	}
}
