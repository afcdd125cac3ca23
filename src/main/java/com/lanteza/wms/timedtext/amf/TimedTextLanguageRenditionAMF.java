package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.timedtext.model.SampleTimeBiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * @hidden
 * Representation of an AMF encoded caption track (in a specific language). This stores the caption 
 * list in AMF for a specific language caption track.
 */
public class TimedTextLanguageRenditionAMF
{

	private static final Class<TimedTextLanguageRenditionAMF> logClass = TimedTextLanguageRenditionAMF.class;

	protected String languageID = null;
	SampleTimeBiMap<Long, Long> timeSampleMap = null;
	private TreeMap<Long, TimedTextAMF> captions = new TreeMap<Long, TimedTextAMF>();
	protected int trackIndex = 99;

	public TimedTextLanguageRenditionAMF(String languageID)
	{
		this.languageID = languageID;
	}

	public String getLanguageID()
	{
		return languageID;
	}

	/**
	 * Get the caption track index to use.
	 * @return The index used for this track.
	 */
	public int getTrackIndex()
	{
		return trackIndex;
	}

	/**
	 * Set the caption track index to use.
	 * @param trackIndex Index to use for this track.
	 */
	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	/**
	 * Returns the number of timed text entries in this language rendition.
	 * @return The number of timed text entries in the rendition.
	 */
	public synchronized int getNumberCaptions()
	{
		if (captions == null)
			return 0;
		else
			return captions.size();
	}

	/**
	 * Return a list of the keys (time offsets) to the caption entries.
	 * @return A list of Long objects (to access entries by time).
	 */
	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> keys = new ArrayList<Long>();
		keys.addAll(captions.keySet());
		return keys;
	}

	/**
	 * Clear all caption entries for this rendition.
	 */
	public synchronized void clearTimedText()
	{
		captions.clear();
	}

	/**
	 * Add a single timed text entry.
	 * @param timedText Entry to add for this rendition.
	 */
	public synchronized void addTimedText(TimedTextAMF timedText)
	{
		if (timedText == null)
			return;
		captions.put(timedText.getStartTime(), timedText);
	}

	/**
	 * Get captions within an time range (given in milliseconds).
	 * @param startTime Time range start.
	 * @param endTime Time range end.
	 * @return A list of timed text entries within the specified time range.
	 */
	public synchronized List<TimedTextAMF> getTimedText(long startTime, long endTime)
	{
		TreeMap<Long, TimedTextAMF> tmap = TreeMapUtils.subMapCopy(captions, startTime, true, endTime, true);
		return new ArrayList<TimedTextAMF>(tmap.values());
	}

	/**
	 * Get the list of all timed text entries for this rendition.
	 * @return A list of timed text entries.
	 */
	public synchronized List<TimedTextAMF> getTimedText()
	{
		return new ArrayList<TimedTextAMF>(captions.values());
	}

	/**
	 * Get a specific timed text entry.
	 * @param timecode Time to get the timed text entry at.
	 * @return The timed text entry at the given time, or null if it does not exist.
	 */
	public synchronized TimedTextAMF getTimedText(long timecode)
	{
		if (captions == null)
			return null;
		if (captions.isEmpty())
			return null;
		return captions.get(timecode);
	}

	/**
	 * Remove a timed text entry from this rendition.
	 * @param time Start time of the entry to remove.
	 */
	public synchronized void removeTimedText(long time)
	{
		captions.remove(time);
	}

	/**
	 * Adds a collection of captions to the caption rendition track.
	 * @param timedTextList collection of timed text entries (in AMF format).
	 */
	public synchronized void addTimedText(Collection<TimedTextAMF> timedTextList)
	{
		if (timedTextList == null)
			return;
		for (TimedTextAMF timedText : timedTextList)
		{
			addTimedText(timedText);
		}
	}

	/**
	 * Convert a given timecode (in milliseconds) to a sample index (index into the caption list).
	 * @param timecode The timecode to convert.
	 * @return The sample index for the given timecode.
	 */
	public synchronized long timecodeToSample(long timecode)
	{
		long sample = -1;
		if (timeSampleMap == null)
			indexTimeToSample();
		if (timeSampleMap != null)
		{
			Long time = null;
			SortedMap<Long, Long> subList = timeSampleMap.headMapByTime(timecode);
			if (subList.size() > 0)
			{
				time = subList.get(subList.lastKey());
			}
			if (time == null)
			{
				Long lastTime = timeSampleMap.lastTime();
				if (lastTime != null)
				{
					if (lastTime > timecode)
						time = lastTime;
				}
			}
			if (time != null)
				sample = time;
		}
		return sample;
	}

	/**
	 * Update the index used to convert between timecodes and sample indices for caption entries.
	 */
	public synchronized void indexTimeToSample()
	{
		if (captions == null)
			return;
		if (captions.isEmpty())
			return;

		long index = 0;
		timeSampleMap = new SampleTimeBiMap<Long, Long>();
		for (TimedTextAMF timedText : captions.values())
		{
			timeSampleMap.put(index, timedText.getStartTime());
			index++;
		}
	}

	/**
	 * Convert an sample index (index into the caption list) to a time in milliseconds.
	 * @param sample The sample index to convert.
	 * @return The timecode for the given sample index.
	 */
	public synchronized long sampleToTimecode(long sample)
	{
		long timecode = -1;
		if (timeSampleMap == null)
			indexTimeToSample();
		if (timeSampleMap != null)
		{
			Long t = timeSampleMap.getTime(sample);
			if (t != null)
				timecode = t;
		}
		return timecode;
	}

	/**
	 * Get the size in bytes for a sample (caption entry).
	 * @param sample The sample index.
	 * @return The size in bytes for the given sample index.
	 */
	public synchronized long sampleToSize(long sample)
	{
		long size = 0;
		if (timeSampleMap == null)
			indexTimeToSample();
		if (timeSampleMap != null && captions != null)
		{
			long timecode = sampleToTimecode(sample);
			TimedTextAMF timedTextAMF = captions.get(timecode);
			if (timedTextAMF != null)
			{
				size = timedTextAMF.getSampleSize();
			}
		}
		return size;
	}

	/**
	 * Get the end time of the last caption entry in the rendition track.
	 * @return The last elapsed time for the captions in the rendition track (in milliseconds)
	 */
	public synchronized long getDuration()
	{
		long duration = 0;
		if (captions == null)
			return duration;
		if (captions.isEmpty())
			return duration;
		Long lastTime = captions.lastKey();
		TimedTextAMF timedText = captions.get(lastTime);
		if (timedText != null)
			duration = timedText.getEndTime();
		return duration;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 45 * 63), Base64.getChars(38 + 98, ""), languageID, trackIndex);
	}

}
