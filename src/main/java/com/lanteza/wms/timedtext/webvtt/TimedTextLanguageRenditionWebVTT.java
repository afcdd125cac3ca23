/*
 * Stores the WebVTT cues for one language in a TreeMap keyed and sorted by cue start time. Every
 * method that reads or changes the map is synchronized on the instance. The list-returning reads
 * hand back new lists, so a caller can iterate while other threads add or remove cues. Because
 * start time is the key, adding a cue with the same start time as an existing one replaces it.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRenditionWebVTT
{
	private static final Class<TimedTextLanguageRenditionWebVTT> ownClass = TimedTextLanguageRenditionWebVTT.class;

	protected String languageID = null;
	/**
	 * Keys are each cue's getStartTime(). Ascending order makes lastKey the latest-starting cue.
	 */
	private TreeMap<Long, TimedTextWebVTT> captions = new TreeMap<Long, TimedTextWebVTT>();

	public TimedTextLanguageRenditionWebVTT(String languageId)
	{
		super();
		this.languageID = languageId;
	}

	public String getLanguageID()
	{
		return languageID;
	}

	public synchronized int getNumberCaptions()
	{
		if (captions == null)
			return 0;
		
		return captions.size();
	}
	
	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> captionKeyList = new ArrayList<Long>();
		
		// The keys are copied, so the returned list does not follow later changes to the map.
		captionKeyList.addAll(captions.keySet());
		
		return captionKeyList;
	}
	
	public synchronized void clearTimedText()
	{
		captions.clear();
	}
	
	public synchronized void addTimedText(TimedTextWebVTT webVTTCaption)
	{
		// Null cues are ignored, and a cue with a start time already present overwrites the
		// earlier one.
		if (webVTTCaption != null)
			captions.put(webVTTCaption.getStartTime(), webVTTCaption);
	}

	public synchronized List<TimedTextWebVTT> getTimedText(long startTime, long endTime)
	{
		// Both bounds are inclusive. For cues starting at 0, 5000 and 10000, a call with 0 and
		// 5000 returns the first two.
		TreeMap<Long, TimedTextWebVTT> subMap = TreeMapUtils.subMapCopy(captions, startTime, true, endTime, true);
		return new ArrayList<TimedTextWebVTT>(subMap.values());
	}

	public synchronized List<TimedTextWebVTT> getTimedText()
	{
		return new ArrayList<TimedTextWebVTT>(captions.values());
	}

	public synchronized TimedTextWebVTT getTimedText(long captionTime)
	{
		if (captions == null || captions.isEmpty())
			return null;
		
		// Only an exact start-time match is found. A time that falls inside a cue starting earlier
		// returns null.
		return captions.get(captionTime);
	}

	public synchronized void removeTimedText(long captionTime)
	{
		captions.remove(captionTime);
	}

	public synchronized void addTimedText(Collection<TimedTextWebVTT> timedTextCollection)
	{
		if (timedTextCollection == null)
			return;
		
		for(TimedTextWebVTT captionTT : timedTextCollection)
		{
			// Going through the single-cue add means nulls in the collection are skipped and later
			// duplicates win. The lock is reentrant, so the nested synchronized call is allowed.
			addTimedText(captionTT);
		}
	}
	
	public synchronized long getDuration()
	{
		if (captions == null || captions.isEmpty())
			return 0;

		// The duration is the end time of the latest-starting cue, not the largest end time
		// overall. For example, cues spanning 0–9000 and 5000–6000 give 6000.
		Long lastKey = captions.lastKey();
		TimedTextWebVTT lastTT = captions.get(lastKey);
		if (lastTT == null)
			return 0;

		return lastTT.getEndTime();
	}

	public String toString()
	{
		return String.format(Base64.getChars(300 / 60, ""), JSON.endsWith("", -55 - -50), languageID);
	}
}
