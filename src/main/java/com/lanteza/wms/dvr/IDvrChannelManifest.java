/*
 * Declares the queries on one channel of a DVR manifest. Entries are looked up by index, by time
 * key, by a time before a given time, or by start and stop times, with recorded and live entries
 * queried separately. There are also counts and durations for each kind, first and last entry
 * access, and helpers that widen a start or end time. IDvrTimeMap extends this interface, so a
 * time map answers all of these queries as well.
 */
package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

public interface IDvrChannelManifest
{
	public boolean isEmpty();
	public int getType();
	public int getLastRecordedIndex();
	public List<DvrManifestEntry> getRecordedEntries();
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int curSeg);
	public Map<Integer, DvrManifestEntry> getIndexMap();
	public DvrManifestEntry getRecordedEntryByTimeKey(long timeKey);
	public DvrManifestEntry getRecordedEntryByIndex(int index);
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusiveEnd);
	public List<DvrManifestEntry> getRecordedEntries(long startTime);
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long stopTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTime, int maxEntries);
	public long getRecordedDuration();
	public long getLiveDuration();
	public long getClosestStartTime(long timeMs);
	public List<DvrManifestEntry> getLiveEntries();
	public List<DvrManifestEntry> getLiveTailEntries(int firstSegmentIndex);
	public int getNumberLiveEntries(long stopTime);
	public int getNumberLiveEntries(long startTime, long stopTime);
	public int getNumberRecordedEntries(long stopTime);
	public int getNumberRecordedEntries(long startTime, long stopTime);
	public List<DvrManifestEntry> getLiveEntries(long startTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTime, int maxEntries);
	public int getFirstIndex();
	public DvrManifestEntry getFirstEntry();
	public DvrManifestEntry getLastLiveEntry();
	public DvrManifestEntry getLastRecordedEntry();
	/**
	 * The shorter overload takes only the end timecode; the longer one adds a removeNewest flag.
	 * Both return a DvrManifestEntryRange instead of a list.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTimecode);
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTimecode, boolean removeNewest);
	public long expandStartTime(long startTime);
	public long expandEndTime(long endTime);
}
