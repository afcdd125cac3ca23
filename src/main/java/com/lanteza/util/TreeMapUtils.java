package com.lanteza.util;

import java.util.TreeMap;

public class TreeMapUtils
{
	/**
	 * The least key greater than or equal to key, or null.
	 */
	public static <K, V> K ceilingKey(TreeMap<K, V> map, K key)
	{
		return map.ceilingKey(key);
	}

	/**
	 * A copy of the range of the map between fromKey and toKey, that the caller may change while the map changes.
	 */
	public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		// The copy detaches the result from map, so later changes to either one never show in the
		// other.
		return new TreeMap<K, V>(map.subMap(fromKey, fromInclusive, toKey, toInclusive));
	}
}
