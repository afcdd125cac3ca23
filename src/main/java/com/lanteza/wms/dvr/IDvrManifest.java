/*
 * Declares a stream's whole DVR manifest. It has per-type channels, a time map channel, running
 * next indices for chunk, codec, metadata and time map entries, and byte serialization. The
 * per-type queries take the channel type as their first argument and mirror the queries of
 * IDvrChannelManifest. DvrTimeScaleUtils reaches the time map through getTimeMap to convert
 * playlist times.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	public void initialize();
	public void addToManifest(List<DvrManifestEntry> entries);
	public void importManifest(IDvrManifest source, boolean replaceExisting);
	public void refreshManifest();
	/**
	 * The flag lets the serialized form leave out index entries. deserialize takes the byte form
	 * back in.
	 */
	public byte[] serialize(boolean excludeIndexEntries);
	public void deserialize(byte[] data);

	public DvrChannelManifest getManifestChannel(int type);
	public IDvrTimeMap getTimeMap();
	public long getDvrTime(int type);

	public int getNextChunkIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public int getNextTimeMapIndex();

	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);
	public DvrManifestEntry getMetadataEntryForTime(long dvrTime);

	/**
	 * Purging happens in two steps: getEntriesToPurge picks a DvrManifestEntryRangeGroup for a DVR
	 * time, and purgeEntries removes that group and returns the removed entries. These are the
	 * same group and list that IDvrStoreChunkListener receives before and after a purge.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long dvrTime);
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup group);

	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey);
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long stopTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int maxEntries);
	public int getNumberRecordedEntries(int type, long startTime, long stopTime);
	public List<DvrManifestEntry> getLiveEntries(int type, long startTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int maxEntries);
	public int getNumberLiveEntries(int type, long startTime);
	public long getClosestStartTime(int type, long time);
	public long expandStartTime(int type, long startTime);
	public long expandEndTime(int type, long endTime);
}
