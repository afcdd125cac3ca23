/*
 * Keeps one channel's DVR manifest entries in two sorted maps, one by segment index and one by
 * start timecode, and answers range, count, duration and nearest-time queries over them. Entries
 * arrive through addToManifest, which writes both maps and moves dvrTime to the entry's stop
 * timecode; remove and purge take entries out of both maps together. Recorded queries cover every
 * stored entry, while live queries begin at firstIndex or retainedStartTime, which purge sets, and
 * also hide the newest shortenCount indexes when supportsPlaylistShorter is on. Most methods lock
 * on the instance and copy their results, so callers get snapshots. serialize and deserialize
 * share one fixed field order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest
{
	/**
	 * Despite its name this holds the class object, which each error path hands to
	 * WMSLoggerFactory.getLogger.
	 */
	private static final Class<DvrChannelManifest> logger = DvrChannelManifest.class;


	protected static final boolean debugManifest = false;

	/**
	 * Keyed by start timecode. Two entries with the same start timecode keep only the later one
	 * here, even when indexMap holds both under different indexes.
	 */
	private final TreeMap<Long, DvrManifestEntry> entriesByTime = new TreeMap<Long, DvrManifestEntry>();

	/**
	 * Keyed by segment index, so lastKey is the newest segment; purge, getFirstIndex and the live
	 * index views work from this map.
	 */
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();

	/**
	 * Read only by purge: removal stops retainCount indexes below the first retained index.
	 */
	private int retainCount = 10;
	/**
	 * How many of the newest indexes the live views drop when supportsPlaylistShorter is true.
	 */
	private int shortenCount = 2;

	/**
	 * Stop timecode of the most recently added entry, not necessarily of the highest index.
	 */
	protected long dvrTime = 0;
	protected int type;

	protected boolean supportsPlaylistShorter = false;
	/**
	 * dvrStart of the first retained entry after the last purge; live time queries use it as their
	 * lower bound. It stays 0 until purge or deserialize sets it.
	 */
	private long retainedStartTime = 0;
	/**
	 * First index of the live window as set by purge; getFirstIndex raises it to the smallest
	 * stored index when that is larger.
	 */
	private int firstIndex = 0;
	
	/**
	 * Used only as an argument in the error log messages.
	 */
	protected String contextStr = "";
	
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int retainCount, int shortenCount)
	{
		this.type = type;
		this.retainCount = retainCount;
		this.shortenCount = shortenCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
	}
	
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
	
	/**
	 * Both map keys come from the entry itself, so removeEntry can later find it again from the
	 * same entry object.
	 */
	public void addToManifest(DvrManifestEntry entry)
	{
		long startTimecode = entry.getStartTimecode();
		Long timeKey = Long.valueOf(startTimecode);
		Integer indexKey = Integer.valueOf(entry.getIndex());
		putEntry(indexKey, timeKey, entry);
	}

	/**
	 * The two map writes and the dvrTime update share one lock, so a reader never sees the entry
	 * in one map and not the other.
	 */
	private final void putEntry(Integer indexKey, Long timeKey, DvrManifestEntry entry)
	{
		synchronized (this)
		{
			indexMap.put(indexKey, entry);
			entriesByTime.put(timeKey, entry);
			this.dvrTime = entry.getStopTimecode();
		}
	}
	
	/**
	 * Moves the live window to the first stored index above maxRetainedIndex and removes older
	 * entries, keeping a margin of retainCount indexes. Example: indexes 0..30, maxRetainedIndex
	 * 19, retainCount 10 gives retainStart 20, firstIndex 20, liveRangeEnd 10, min(10, 19) = 10,
	 * so indexes 0..10 are removed and returned.
	 */
	public synchronized List<DvrManifestEntry> purge(int maxRetainedIndex)
	{
		List<DvrManifestEntry> removedEntries = new ArrayList<DvrManifestEntry>();

		DvrManifestEntryRange removeRange = new DvrManifestEntryRange(this.type);
		
		try
		{
			// firstKey throws on an empty map; the catch below logs it and an empty list is
			// returned.
			int liveRangeStart = indexMap.firstKey();
			
			Integer retainStart = TreeMapUtils.ceilingKey(indexMap, maxRetainedIndex+1);
			// No index above maxRetainedIndex: nothing changes, including firstIndex.
			if (retainStart == null)
				return removedEntries;
			
			// firstIndex is set before the removal checks, so the live window moves even when
			// nothing is removed.
			firstIndex = retainStart;
			
			DvrManifestEntry retainedEntry = indexMap.get(retainStart);
			if(retainedEntry == null)
			{
				return removedEntries;
			}
			retainedStartTime = retainedEntry.dvrStart;
			
			int liveRangeEnd = retainStart - retainCount;
			
			int min = Math.min(liveRangeEnd, maxRetainedIndex);
			// A removal end below the oldest stored index, or negative, means nothing lies outside
			// the margin; the window fields keep their new values.
			if(min < liveRangeStart || min < 0)
			{
				return removedEntries;
			}
			
			// The range is inclusive at both ends because getIndexRange adds the end index itself.
			removeRange = new DvrManifestEntryRange(type, liveRangeStart, min);
			removedEntries = remove(removeRange);
					
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logger).error(String.format(Base64.getChars(21 * 47, ""), Base64.getChars(121 + 58, ""), contextStr,type,maxRetainedIndex,ex.getMessage()), ex);			
		}
		return removedEntries;
	}

	/**
	 * Removes every entry whose index lies in the range, ends included, and returns them in index
	 * order. The slice from getIndexRange is a new map, so deleting from indexMap inside the loop
	 * does not disturb the iteration.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange removeRange)
	{
		List<DvrManifestEntry> removedEntries = new ArrayList<DvrManifestEntry>();
		try
		{			
			if (removeRange != null && removeRange.isEmpty() == false)
			{
				synchronized (this)
				{
					SortedMap<Integer, DvrManifestEntry> removeMap = getIndexRange(removeRange.getStartIndex(), removeRange.getEndIndex());
					for (DvrManifestEntry entry : removeMap.values())
					{
						removedEntries.add(entry);
						removeEntry(entry);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logger).error(String.format(Base64.getChars(17 * 41, ""), JSON.endsWith("", -24 - -61), contextStr,ex.getMessage()), ex);			
		}
		return removedEntries;
	}

	/**
	 * Deletes under the entry's own index and start timecode; null is ignored.
	 */
	private final void removeEntry(DvrManifestEntry entry)
	{
		try
		{
			if (entry == null)
				return;
			
			synchronized (this)
			{
				Integer indexKey = Integer.valueOf(entry.getIndex());
				Long timeKey = Long.valueOf(entry.getStartTimecode());

				this.indexMap.remove(indexKey);
				this.entriesByTime.remove(timeKey);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logger).error(String.format(Base64.getChars(-18 - -58, ""), Base64.getChars(237 / 52, ""), contextStr,entry,ex.getMessage()), ex);			
		}
	}

	/**
	 * Reads entriesByTime without taking the lock.
	 */
	@Override
	public boolean isEmpty()
	{
		return entriesByTime.isEmpty();
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	@Override
	public int getType()
	{
		return type;
	}

	public void setDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}

	/**
	 * Returns 0 for an empty manifest, the same value as a stored index 0.
	 */
	@Override
	public int getLastRecordedIndex()
	{
		if (indexMap.isEmpty())
			return 0;
		return indexMap.lastKey();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries()
	{
		ArrayList<DvrManifestEntry> ret = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// getRecordedIndexMap copies only indexes of 0 and above.
				Map<Integer, DvrManifestEntry> im = getRecordedIndexMap();
				ret.addAll(im.values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(JSON.endsWith("", 292 / 77), JSON.endsWith("", 730 / 178), contextStr,type,ex.getMessage()), ex);			
			}
		}

		return ret;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int curSeg)
	{
		ArrayList<DvrManifestEntry> ret = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> im = getIndexRange(startIndex, curSeg);
				ret.addAll(im.values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(JSON.endsWith("", 1380 / 234), Base64.getChars(-58 - -54, ""), contextStr,type,startIndex,curSeg,ex.getMessage()), ex);			
			}
		}

		return ret;
	}

	@Override
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		// Collections.unmodifiableMap gives a read-only view, not a copy, so it shows later
		// changes and is read without this lock.
		return Collections.unmodifiableMap(indexMap);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(long timeKey)
	{
		DvrManifestEntry result = null;
		synchronized (this)
		{
			result = entriesByTime.get(Long.valueOf(timeKey));
		}
		return result;
	}
	/**
	 * Exact start timecode first, otherwise the entry with the greatest start below time. With
	 * starts 0, 2000, 4000 and time 3500 it returns the 2000 entry; a time before every start
	 * makes lastKey throw, and the empty catch leaves null.
	 */
	private final DvrManifestEntry findEntryAtTime(long time)
	{
		DvrManifestEntry key = null;
		synchronized (this)
		{
			try
			{
				key = entriesByTime.get(Long.valueOf(time));
				if (key == null)
				{
					long key_time = entriesByTime.headMap(Long.valueOf(time)).lastKey();
					key = entriesByTime.get(Long.valueOf(key_time));
				}
			}
			catch (Exception ex)
			{
			}
		}
		return key;
	}
	
	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry result = null;
		synchronized (this)
		{
			try
			{
				result = indexMap.get(Integer.valueOf(index));
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.getChars(784 / 146, ""), Base64.getChars(83 + 62, ""), contextStr,type,index,ex.getMessage()), ex);			
			}
		}
		return result;
	}

	@Override
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusiveEnd)
	{
		DvrManifestEntry result = null;
		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> m = getEntriesBeforeTime(time, inclusiveEnd);
				if (m.isEmpty() == false)
				{
					Long lastKey = m.lastKey();
					result = m.get(lastKey.longValue());
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.getChars(592 / 163, ""), JSON.endsWith("", 605 / 132), contextStr,type,time,ex.getMessage()), ex);			
			}
		}
		return result;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(long startTime)
	{
		ArrayList<DvrManifestEntry> ret = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				Map<Long, DvrManifestEntry> tm = getRecordedTimeMapTail(startTime, true);
				ret.addAll(tm.values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.getChars(54 - 40, ""), JSON.endsWith("", 37 + 74), contextStr,type,startTime,ex.getMessage()), ex);			
			}
		}

		return ret;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long stopTime)
	{
		ArrayList<DvrManifestEntry> ret = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				Map<Long, DvrManifestEntry> tm = getRecordedTimeSubMap(startTime, true, stopTime, false);
				ret.addAll(tm.values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.getChars(37 * 53, ""), JSON.endsWith("", 573 / 186), contextStr,type,startTime,ex.getMessage()), ex);			
			}
		}

		return ret;
	}
	
	/**
	 * TreeMap.subMap excludes the upper key, so an inclusive end is added by exact lookup. The
	 * from > to check returns an empty map before subMap, which would throw on reversed bounds.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long from, boolean inclusiveFrom, long to, boolean inclusiveTo)
	{
		SortedMap<Long, DvrManifestEntry> result = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized (this)
		{
			try
			{
				if (from > to)
					return result;
				
				result.putAll(entriesByTime.subMap(Long.valueOf(from), Long.valueOf(to)));
				
				// Only an exact start of from is dropped, because subMap already included it.
				if (!inclusiveFrom && result.containsKey(from))
					result.remove(from);
				
				if(inclusiveTo)
				{
					DvrManifestEntry entry = entriesByTime.get(to);
					if(entry != null)
					{
						result.put(to, entry);
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(JSON.endsWith("", 21 * 9), JSON.endsWith("", -9 - 43), contextStr,type,ex.getMessage()), ex);	
			}
		}
		
		return result;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTime, int maxEntries)
	{
		List<DvrManifestEntry> recordedEntriesWithLimit;
		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> recordedEntries = getRecordedEntries(startTime);
				recordedEntriesWithLimit = recordedEntries.subList(0, Math.min(recordedEntries.size(), maxEntries));
			}
			catch (Exception ex)
			{
				recordedEntriesWithLimit = new ArrayList<DvrManifestEntry>();
				WMSLoggerFactory.getLogger(logger).error(String.format(JSON.endsWith("", 41 * 27), JSON.endsWith("", 97 - 70), contextStr,type,startTime,maxEntries,ex.getMessage()), ex);			
			}
		}
		return recordedEntriesWithLimit;
	}

	/**
	 * Stop of the highest index minus start of the entry at getFirstIndex, so it measures from the
	 * live window start, not the oldest stored entry. First start 10000 and last stop 70000 give
	 * 60000; -1 when either entry is missing.
	 */
	@Override
	public long getRecordedDuration()
	{
		long ret = -1;
		synchronized (this)
		{
			try
			{
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastEntry = getLastRecordedEntry();
				
				if(lastEntry != null && firstEntry != null)
				{
					ret = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(JSON.endsWith("", 98 + 76), Base64.getChars(-42 - -40, ""), contextStr,type,ex.getMessage()), ex);			
			}
		}
		return ret;
	}

	/**
	 * Same as getRecordedDuration but ends at getLastLiveEntry, so the shortened newest segments
	 * are left out.
	 */
	@Override
	public long getLiveDuration()
	{
		long ret = -1;
		synchronized (this)
		{
			try
			{
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastEntry = getLastLiveEntry();
				
				if(lastEntry != null && firstEntry != null)
				{
					ret = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.getChars(622 / 132, ""), JSON.endsWith("", 205 / 33), contextStr,type,ex.getMessage()), ex);			
			}
		}
		return ret;
	}

	/**
	 * Picks the stored start timecode nearest timeMs, preferring the later one on a tie. With
	 * starts 0, 2000, 4000: 2900 gives deltas 1100 and 900, so 2000; 3000 gives 1000 each, so
	 * 4000. An empty manifest returns timeMs unchanged.
	 */
	@Override
	public long getClosestStartTime(long timeMs)
	{
		long ret = timeMs;
		
		synchronized (this)
		{
			long greatestKey = -1;
			long leastKey = 0;
			try
			{
				if(entriesByTime.isEmpty())
				{
					return ret;
				}
				// Defaults for when timeMs lies past every start: the tail is empty, firstKey
				// throws, and the last key stays as the upper candidate.
				greatestKey = entriesByTime.lastKey();
				SortedMap<Long, DvrManifestEntry> tail = entriesByTime.tailMap(Long.valueOf(timeMs));
				try
				{
					greatestKey = tail.firstKey();
				}
				catch (Exception e)
				{
				}
				
				// Likewise, for a timeMs before every start the head is empty and the first key
				// stays as the lower candidate.
				leastKey = entriesByTime.firstKey();
				SortedMap<Long, DvrManifestEntry> head = entriesByTime.headMap(Long.valueOf(timeMs));
				try
				{
					leastKey = head.lastKey();
				}
				catch (Exception e)
				{
				}
				
				long greatestDelta = Math.abs(timeMs - greatestKey);
				long leastDelta = Math.abs(timeMs - leastKey);

				if (greatestDelta == 0 || greatestDelta <= leastDelta)
				{
					ret = greatestKey;
				}
				else
				{
					ret = leastKey;
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(JSON.endsWith("", 269 / 74), JSON.endsWith("", 254 / 52), contextStr,type,timeMs,ex.getMessage()), ex);			
			}
		}
		
		return ret;
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries()
	{
		ArrayList<DvrManifestEntry> ret = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> im = getLiveIndexMap();
				ret.addAll(im.values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(JSON.endsWith("", 66 - 64), JSON.endsWith("", 691 / 158), contextStr,type,ex.getMessage()), ex);			
			}
		}

		return ret;
	}

	@Override
	public List<DvrManifestEntry> getLiveTailEntries(int firstSegmentIndex)
	{
		ArrayList<DvrManifestEntry> ret = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				Map<Integer, DvrManifestEntry> im = getLiveIndexTail(firstSegmentIndex);
				ret.addAll(im.values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.getChars(25 - 7, ""), Base64.getChars(532 / 162, ""), contextStr,type,ex.getMessage()), ex);			
			}
		}

		return ret;
	}

	@Override
	public int getNumberLiveEntries(long stopTime)
	{
		int result = 0;
		synchronized (this)
		{
			SortedMap<Long, DvrManifestEntry> im = getLiveTimeMapTail(stopTime, true);
			result = im.size();
		}
		return result;
	}
	
	@Override
	public int getNumberLiveEntries(long startTime, long stopTime)
	{
		int result = 0;
		synchronized (this)
		{
			SortedMap<Long, DvrManifestEntry> im = getLiveTimeSubMap(startTime, true, stopTime, false);
			result = im.size();
		}
		return result;
	}

	@Override
	public int getNumberRecordedEntries(long stopTime)
	{
		int result = 0;
		synchronized (this)
		{
			SortedMap<Long, DvrManifestEntry> im = getRecordedTimeMapTail(stopTime, true);
			result = im.size();
		}
		return result;
	}
	
	@Override
	public int getNumberRecordedEntries(long startTime, long stopTime)
	{
		int result = 0;
		synchronized (this)
		{
			SortedMap<Long, DvrManifestEntry> im = getRecordedTimeSubMap(startTime, true, stopTime, false);
			result = im.size();
		}
		return result;
	}
	
	@Override
	public List<DvrManifestEntry> getLiveEntries(long startTime)
	{
		ArrayList<DvrManifestEntry> ret = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				Map<Long, DvrManifestEntry> tm = getLiveTimeMapTail(startTime, true);
				ret.addAll(tm.values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.getChars(45 * 53, ""), Base64.getChars(47 * 59, ""), contextStr,type,startTime,ex.getMessage()), ex);			
			}
		}

		return ret;
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTime, int maxEntries)
	{
		List<DvrManifestEntry> liveEntriesWithLimit;
		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> liveEntries = getLiveEntries(startTime);
				liveEntriesWithLimit = liveEntries.subList(0, Math.min(liveEntries.size(), maxEntries));
			}
			catch (Exception ex)
			{
				liveEntriesWithLimit = new ArrayList<DvrManifestEntry>();
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.getChars(9 * 63, ""), JSON.endsWith("", 422 / 78), contextStr,type,startTime,maxEntries,ex.getMessage()), ex);			
			}
		}
		return liveEntriesWithLimit;
	}

	/**
	 * The larger of firstIndex and the smallest stored index: firstIndex 20 with stored indexes
	 * from 25 gives 25. Reads without the lock.
	 */
	@Override
	public int getFirstIndex()
	{
		if (indexMap.isEmpty())
			return this.firstIndex;
		return Math.max(this.firstIndex, indexMap.firstKey());
	}

	@Override
	public DvrManifestEntry getFirstEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;
			// Null when no entry has exactly that index.
			return indexMap.get(getFirstIndex());
		}
	}
	
	/**
	 * Last index minus shortenCount when shortening is on: last 30 and shortenCount 2 give index
	 * 28, or null if 28 is absent.
	 */
	@Override
	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;

			int lastIndex = indexMap.lastKey();
			if (supportsPlaylistShorter)
				lastIndex -= shortenCount;

			return indexMap.get(lastIndex);
		}
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty() == false)
				return indexMap.get(indexMap.lastKey());
		}
		return null;
	}
	
	/**
	 * Index span of the live entries that start at or after retainedStartTime and before
	 * endTimecode and are complete by then; an empty manifest slice gives the one-argument, empty
	 * range.
	 */
	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTimecode)
	{
		SortedMap<Long, DvrManifestEntry> m = getLiveEntriesBeforeTime(endTimecode);
		
		if(m.isEmpty())
		{
			return new DvrManifestEntryRange(this.type);
		}
		
		DvrManifestEntry firstEntry = m.get(m.firstKey());
		DvrManifestEntry lastEntry = m.get(m.lastKey());
		
		int liveStartIndex = firstEntry.index;
		int liveEndIndex = lastEntry.index;
		
		DvrManifestEntryRange ret = new DvrManifestEntryRange(this.type, liveStartIndex, liveEndIndex);
		
		return ret;
	}
	
	/**
	 * With removeNewest the entry with the latest start is dropped first, so at least two entries
	 * are needed. Entries at indexes 12, 13, 14 give 12..13; a single entry gives an empty range.
	 */
	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTimecode, boolean removeNewest)
	{
		SortedMap<Long, DvrManifestEntry> m = getLiveEntriesBeforeTime(endTimecode);
		
		if(m.isEmpty() || (removeNewest && m.size()<2))
		{
			return new DvrManifestEntryRange(this.type);
		}
		
		if (removeNewest)
		{
			m.remove(m.lastKey());
		}
		
		DvrManifestEntry firstEntry = m.get(m.firstKey());
		DvrManifestEntry lastEntry = m.get(m.lastKey());
		
		int liveStartIndex = firstEntry.index;
		int liveEndIndex = lastEntry.index;
		
		DvrManifestEntryRange ret = new DvrManifestEntryRange(this.type, liveStartIndex, liveEndIndex);
		
		return ret;
	}
	
	/**
	 * Entries starting before stopTime, plus any entry starting exactly at stopTime when
	 * inclusiveEnd is true.
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long stopTime, boolean inclusiveEnd)
	{
		SortedMap<Long, DvrManifestEntry> ret = new TreeMap<>();

		synchronized (this)
		{
			try
			{
				ret.putAll(entriesByTime.headMap(Long.valueOf(stopTime)));
				if (inclusiveEnd)
				{
					DvrManifestEntry entry = entriesByTime.get(stopTime);
					if (entry != null)
					{
						ret.put(stopTime, entry);
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(JSON.endsWith("", 33 * 29), JSON.endsWith("", 47 * 21), contextStr,type,stopTime,inclusiveEnd,ex.getMessage()), ex);			
			}
		}

		return ret;
	}
	
	/**
	 * Copy of entries starting at or after startTime, without an exact match when inclusiveStart
	 * is false.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long startTime, boolean inclusiveStart)
	{
		SortedMap<Long, DvrManifestEntry> ret = new TreeMap<>();

		synchronized (this)
		{
			try
			{
				ret.putAll(entriesByTime.tailMap(Long.valueOf(startTime)));

				if (!inclusiveStart && ret.containsKey(startTime))
					ret.remove(startTime);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(JSON.endsWith("", 45 * 5), Base64.getChars(51 * 29, ""), contextStr,type,startTime,inclusiveStart,ex.getMessage()), ex);			
			}
		}

		return ret;
	}
	
	/**
	 * Both ends inclusive: subMap stops before endIndex, so that key is added separately.
	 * startIndex above endIndex gives an empty map.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getIndexRange(int startIndex, int endIndex)
	{
		SortedMap<Integer, DvrManifestEntry> ret = new TreeMap<Integer, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				if (startIndex <= endIndex)
				{
					ret.putAll(indexMap.subMap(startIndex, endIndex));
					DvrManifestEntry entry = indexMap.get(endIndex);
					if (entry != null)
					{
						ret.put(endIndex, entry);
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.getChars(708 / 130, ""), Base64.getChars(-16 - 39, ""), contextStr,type,startIndex,endIndex,ex.getMessage()), ex);			
			}
		}

		return ret;
	}

	/**
	 * Copies indexes of 0 and above.
	 */
	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> ret = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				ret.putAll(this.indexMap.tailMap(Integer.valueOf(0)));
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.getChars(39 * 53, ""), JSON.endsWith("", 478 / 156), contextStr,type,ex.getMessage()), ex);			
			}
		}
		return ret;
	}
	
	/**
	 * Keeps only live segments complete by stopTime. Only the last entry is checked, since it is
	 * the one most likely to run past it: starts 0, 2000, 4000 each lasting 2000 with stopTime
	 * 5000 keep 0 and 2000.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveEntriesBeforeTime(long stopTime)
	{
		SortedMap<Long, DvrManifestEntry> ret;
		synchronized (this)
		{
			ret = getRetainedTimeMapBefore(stopTime, false);
			try
			{
				if(ret.isEmpty()==false)
				{
					long lastKey = ret.lastKey();
					DvrManifestEntry manifestEntry = ret.get(lastKey);
					if(manifestEntry.getStopTimecode() >= stopTime)
					{
						ret.remove(lastKey);
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(JSON.endsWith("", 13 - 59), JSON.endsWith("", -53 - -44), contextStr,type,stopTime,ex.getMessage()), ex);			
			}
		}
		return ret;
	}
	
	/**
	 * The lower bound is the later of retainedStartTime and startTime, so purged-window entries
	 * never appear even if still stored.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapTail(long startTime, boolean inclusiveStart)
	{
		SortedMap<Long, DvrManifestEntry> ret = new TreeMap<>();

		synchronized (this)
		{
			try
			{
				long liveStartTime = Math.max(this.retainedStartTime, startTime);
				ret.putAll(entriesByTime.tailMap(Long.valueOf(liveStartTime)));
				
				if (!inclusiveStart && ret.containsKey(liveStartTime))
					ret.remove(liveStartTime);
				
				if (supportsPlaylistShorter)
					dropShortenedEntries(ret);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.getChars(67 - 36, ""), Base64.getChars(566 / 141, ""), contextStr,type,startTime,inclusiveStart,ex.getMessage()), ex);			
			}
		}

		return ret;
	}
	
	/**
	 * retainedStartTime above stopTime yields an empty map instead of a reversed subMap, which
	 * would throw.
	 */
	private final SortedMap<Long, DvrManifestEntry> getRetainedTimeMapBefore(long stopTime, boolean inclusiveEnd)
	{
		SortedMap<Long, DvrManifestEntry> ret = new TreeMap<>();

		synchronized (this)
		{
			try
			{
				if (this.retainedStartTime <= stopTime)
				{
					ret.putAll(entriesByTime.subMap(Long.valueOf(this.retainedStartTime), Long.valueOf(stopTime)));
					
					if(inclusiveEnd)
					{
						DvrManifestEntry entry = entriesByTime.get(stopTime);
						if(entry != null)
						{
							ret.put(stopTime, entry);
						}
					}
				}
				
				if (supportsPlaylistShorter)
					dropShortenedEntries(ret);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(JSON.endsWith("", 52 + 114), Base64.getChars(324 / 77, ""), contextStr,type,stopTime,inclusiveEnd,ex.getMessage()), ex);			
			}
		}

		return ret;
	}

	
	/**
	 * Half-open live slice from the later of retainedStartTime and from, up to to.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long from, boolean inclusiveFrom, long to, boolean inclusiveTo)
	{
		SortedMap<Long, DvrManifestEntry> m = new TreeMap<>();

		synchronized (this)
		{
			try
			{
				long liveStartTime = Math.max(retainedStartTime, from);
				
				// Equal bounds give an empty subMap; reversed ones would throw, so they are
				// skipped.
				if (liveStartTime <= to)
				{
					m.putAll(entriesByTime.subMap(Long.valueOf(liveStartTime), Long.valueOf(to)));
					
					if (!inclusiveFrom && m.containsKey(from))
						m.remove(from);
					
					if(inclusiveTo)
					{
						DvrManifestEntry entry = entriesByTime.get(to);
						if(entry != null)
						{
							m.put(to, entry);
						}
					}
				}
				

				// Shortening runs even when the slice is empty; dropShortenedEntries then returns
				// at once.
				if (supportsPlaylistShorter)
					dropShortenedEntries(m);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(JSON.endsWith("", 8 - 48), JSON.endsWith("", 809 / 174), contextStr,type,ex.getMessage()), ex);			
			}
		}

		return m;
	}

	// removes the entries of the newest shortenCount indexes from the given time map
	private final void dropShortenedEntries(SortedMap<Long, DvrManifestEntry> m)
	{
		// CollectionUtils.isEmpty guards lastKey, which throws on an empty map.
		if(CollectionUtils.isEmpty(indexMap))
			return;

		int index = indexMap.lastKey();
		// Walks down from the newest index shortenCount steps, so a missing index still uses up a
		// step: last 30 and shortenCount 2 check only 30 and 29.
		for (int i = 0; i < shortenCount && !m.isEmpty(); i++)
		{
			DvrManifestEntry entry = indexMap.get(index);
			if (entry != null)
			{
				// The time map is keyed by timecode, so the entry's dvrStart is used as the lookup
				// key.
				long key = entry.dvrStart;
				if (m.containsKey(key))
				{
					DvrManifestEntry me = m.remove(Long.valueOf(key));
				}
			}
			index--;
		}
	}

	/**
	 * Uses the field firstIndex, not getFirstIndex.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		return getLiveIndexTail(firstIndex);
	}
	
	/**
	 * The parameter shadows the field of the same name; only the parameter is read here.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexTail(int firstIndex)
	{
		SortedMap<Integer, DvrManifestEntry> ret = new TreeMap<Integer, DvrManifestEntry>();
		
		synchronized (this)
		{
			try
			{
				ret.putAll(indexMap.tailMap(Integer.valueOf(firstIndex)));
			
				if(supportsPlaylistShorter)
				{
					// The newest shortenCount keys of the copy are dropped, or fewer if it runs
					// out.
					for(int i = 0;i<shortenCount && !ret.isEmpty();i++)
					{
						ret.remove(ret.lastKey());
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.getChars(11 - -31, ""), JSON.endsWith("", 1028 / 245), contextStr,type,ex.getMessage()), ex);			
			}
		}
		return ret;
	}

	/**
	 * Writes, in order: byte 1, type, shortenCount, retainCount, flag byte, firstIndex,
	 * retainedStartTime, entry count, then each entry as a length and its bytes. deserialize reads
	 * the same order, so both must change together. Errors are logged and the stream may hold a
	 * partial record.
	 */
	public void serialize(DataOutputStream dos, boolean excludeIndexEntries)
	{
		try
		{
			dos.writeByte(1);
			dos.writeInt(type);
			dos.writeInt(shortenCount);
			dos.writeInt(retainCount);

			dos.writeByte(supportsPlaylistShorter?1:0);
			
			dos.writeInt(firstIndex);
			dos.writeLong(retainedStartTime);
			
			if (excludeIndexEntries)
			{
				// With excludeIndexEntries the header is kept and the count is 0.
				dos.writeInt(0);
			}
			else
			{
				// getRecordedEntries copies only indexes of 0 and above.
				Collection<DvrManifestEntry> entries = getRecordedEntries();
				if (entries == null || entries.isEmpty())
				{
					dos.writeInt(0);
				}
				else
				{
					dos.writeInt(entries.size());

					for (DvrManifestEntry entry : entries)
					{
						byte[] ba = entry.serialize();
						dos.writeInt(ba.length);
						dos.write(ba);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logger).error(JSON.endsWith("", 31 * 23), ex);
		}
	}


	public byte[] serialize(boolean excludeIndexEntries)
	{
		// DataOutputStream writes straight through to the byte array stream, so toByteArray after
		// serialize holds the full record.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos, excludeIndexEntries);
		return baos.toByteArray();
	}

	public void deserialize(byte[] ba)
	{
		deserialize(ByteBuffer.wrap(ba));
	}

	/**
	 * Reads the layout serialize writes; ByteBuffer is big-endian by default, matching
	 * DataOutputStream. Entries go through addToManifest onto whatever is already stored, and a
	 * length of 0 or less reads no bytes and adds nothing.
	 */
	public void deserialize(ByteBuffer buf)
	{
		try
		{
			byte version = buf.get();
			int newType = buf.getInt();
			
			int newShortenCount = buf.getInt();
			int newRetainCount = buf.getInt();
			
			byte supportsPlaylistShorter = buf.get();

			int newFirstIndex = buf.getInt();
			long newRetainedStartTime = buf.getLong();
			
			int entryCount = buf.getInt();
			for (int i = 0; i < entryCount; i++)
			{
				int byteArrayLength = buf.getInt();
				byte[] ba = null;
				if (byteArrayLength > 0)
				{
					ba = new byte[byteArrayLength];
					buf.get(ba, 0, byteArrayLength);
					DvrManifestEntry dvrRecorderManifestEntry = DvrManifestEntryFactory.deserialize(ba);
					this.addToManifest(dvrRecorderManifestEntry);
				}
			}
			
			// Settings are assigned only after all entries are read, so a failure partway keeps
			// the old settings while entries already added stay.
			type = newType;
			this.firstIndex = newFirstIndex;
			retainedStartTime = newRetainedStartTime;
			this.supportsPlaylistShorter = (supportsPlaylistShorter!=0);
			
			this.shortenCount = newShortenCount;
			this.retainCount = newRetainCount;
			
		}
		catch (Exception ex)
		{
			// The log message includes the buffer capacity and the read position where the failure
			// happened.
			WMSLoggerFactory.getLogger(logger).error(JSON.endsWith("", 428 / 95) + buf.capacity() + "" + buf.position() + JSON.endsWith("", 84 - 56), ex);
		}
	}

	/**
	 * Moves startTime back to the start of the entry holding or preceding it: starts 0, 2000, 4000
	 * and 3500 give 2000. A time before every entry stays unchanged.
	 */
	@Override
	public long expandStartTime(long startTime)
	{
		long result = startTime;
		synchronized (this)
		{
			DvrManifestEntry entry  = findEntryAtTime(startTime);
			if(entry != null)
			{
				result = entry.getStartTimecode();
			}
		}
		return result;
	}

	/**
	 * Moves endTime to the stop of the entry holding or preceding it: 3500 inside an entry
	 * spanning 2000..4000 gives 4000.
	 */
	@Override
	public long expandEndTime(long endTime)
	{
		long result = endTime;
		synchronized (this)
		{
			DvrManifestEntry entry = findEntryAtTime(endTime);
			if(entry != null)
			{
				result = entry.getStopTimecode();
			}
		}
		return result;
	}
}
