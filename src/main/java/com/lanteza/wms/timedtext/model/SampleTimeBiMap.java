package com.lanteza.wms.timedtext.model;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Sample index to time and time to sample index, both sorted.
 */
public class SampleTimeBiMap<S, T>
{
	private TreeMap<S, T> sampleToTime = new TreeMap<S, T>();
	private TreeMap<T, S> timeToSample = new TreeMap<T, S>();

	public void put(S sample, T time)
	{
		// When a sample gets a new time, its old time is removed from the reverse map so that map
		// keeps no entry pointing at this sample from the stale time.
		T oldTime = sampleToTime.put(sample, time);
		if (oldTime != null)
			timeToSample.remove(oldTime);
		timeToSample.put(time, sample);
	}

	public T getTime(S sample)
	{
		return sampleToTime.get(sample);
	}

	/**
	 * Time to sample entries with times up to and including time.
	 */
	public SortedMap<T, S> headMapByTime(T time)
	{
		return timeToSample.headMap(time, true);
	}

	public T lastTime()
	{
		// Returns null when the map is empty, because lastKey would throw NoSuchElementException.
		return timeToSample.isEmpty() ? null : timeToSample.lastKey();
	}
}
