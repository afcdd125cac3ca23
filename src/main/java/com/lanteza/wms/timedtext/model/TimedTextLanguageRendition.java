/*
 * Holds all caption entries for one language, ordered by start time in a TreeMap, together with a
 * property bag and the most recently added entry. Entries come in through addTimedText, singly or
 * as a collection. They leave through removeTimedText or clearTimedText, and are read back by
 * exact start time, by time range, or as a full ascending list. Every method that touches the map
 * is synchronized on the rendition, and list results are fresh copies, so callers can iterate them
 * while others add.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRendition
{
	private static final Class<TimedTextLanguageRendition> renditionClass = TimedTextLanguageRendition.class;

	protected String languageID = null;

	/**
	 * Keyed by start time, so adding a second entry with the same start replaces the earlier one.
	 */
	private TreeMap<Long, TimedTextEntry> entriesByStartTime = new TreeMap<Long, TimedTextEntry>();

	protected WMSProperties properties = new WMSProperties();

	/**
	 * The entry added most recently, not the one with the latest start time. removeTimedText does
	 * not reset it; only clearTimedText does. getLastTimedText reads it without synchronization.
	 */
	private TimedTextEntry lastEntry = null;

	public TimedTextLanguageRendition(String languageId)
	{
		this.languageID = languageId;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getLanguageID()
	{
		return languageID;
	}

	public void setLanguageID(String languageID)
	{
		this.languageID = languageID;
	}

	public synchronized void clearTimedText()
	{
		entriesByStartTime.clear();
		lastEntry = null;
	}

	public synchronized void addTimedText(TimedTextEntry timedTextEntry)
	{
		if (timedTextEntry != null)
		{
			entriesByStartTime.put(timedTextEntry.getStartTime(), timedTextEntry);
			lastEntry = timedTextEntry;
		}
	}

	public synchronized TimedTextEntry removeTimedText(long startTime)
	{
		return entriesByStartTime.remove(startTime);
	}

	/**
	 * Each element goes through the single-entry add, so null elements are skipped and equal start
	 * times collapse to the last one. The whole batch runs under one lock hold because the monitor
	 * is reentrant.
	 */
	public synchronized void addTimedText(Collection<TimedTextEntry> entries)
	{
		if (entries == null)
			return;

		Iterator<TimedTextEntry> iter = entries.iterator();
		while (iter.hasNext())
			addTimedText(iter.next());
	}

	public TimedTextEntry getLastTimedText()
	{
		return lastEntry;
	}

	public synchronized int getNumberCaptions()
	{
		if (entriesByStartTime == null)
			return 0;
		return entriesByStartTime.size();
	}

	/**
	 * Returns a new list of start times in ascending order; later changes to the rendition do not
	 * affect it.
	 */
	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> retv = new ArrayList<Long>();
		retv.addAll(entriesByStartTime.keySet());
		return retv;
	}

	/**
	 * Reads entries from a copied sub-map between the two bounds. Any exception from building that
	 * copy yields an empty list instead of propagating.
	 */
	public synchronized List<TimedTextEntry> getTimedText(long startTime, long endTime)
	{
		try
		{
			TreeMap<Long, TimedTextEntry> subMap = TreeMapUtils.subMapCopy(entriesByStartTime, startTime, true, endTime, true);
			return new ArrayList<TimedTextEntry>(subMap.values());
		}
		catch(Exception e)
		{
			return new ArrayList<TimedTextEntry>();
		}
	}
	
	/**
	 * Returns a new list of all entries in ascending start-time order.
	 */
	public synchronized List<TimedTextEntry> getTimedText()
	{
		return new ArrayList<TimedTextEntry>(entriesByStartTime.values());
	}

	public synchronized TimedTextEntry getTimedText(long startTime)
	{
		if (entriesByStartTime == null || entriesByStartTime.isEmpty())
			return null;

		return entriesByStartTime.get(startTime);
	}

	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 40 - -33), JSON.endsWith("", 49 + 105), languageID, StringUtils.toStringList(properties));
	}
}
