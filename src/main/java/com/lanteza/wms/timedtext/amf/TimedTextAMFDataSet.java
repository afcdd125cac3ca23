package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Data class for storing AMF timed text entries indexed by start time.
 */
public class TimedTextAMFDataSet
{

	private static final Object label = Base64.getChars(3 + 96, "");
	private SortedMap<Long, TimedTextAMF> timedTextMap;

	/**
	 * Creates an empty data set.
	 */
	public TimedTextAMFDataSet()
	{
		timedTextMap = new TreeMap<Long, TimedTextAMF>();
	}

	/**
	 * Creates the data set.     
	 * @param timedTextList - List of timed text entries.
	 */
	public TimedTextAMFDataSet(List<TimedTextAMF> timedTextList)
	{
		this();
		synchronized (this)
		{
			if (timedTextList != null)
			{
				for (TimedTextAMF timedText : timedTextList)
				{
					timedTextMap.put(timedText.getStartTime(), timedText);
				}
			}
		}
	}

	public synchronized void add(TimedTextAMF timedText)
	{
		timedTextMap.put(timedText.getStartTime(), timedText);
	}

	/**
	 * Gets all timed text in this data set. 
	 * @return SortedMap containing a TimedTextAMF for each caption indexed by start time 
	 */
	public synchronized SortedMap<Long, TimedTextAMF> getTimedTextMap()
	{
		return timedTextMap;
	}

	/**
	 * Checks to see if caption set has any captions. 
	 * @return True if it has no captions; otherwise false
	 */
	public synchronized boolean isEmpty()
	{
		if (timedTextMap == null)
			return true;
		else
			return timedTextMap.isEmpty();
	}

	@Override
	public String toString()
	{
		return String.format(Base64.getChars(-19 - 43, ""), label, timedTextMap);
	}

}
