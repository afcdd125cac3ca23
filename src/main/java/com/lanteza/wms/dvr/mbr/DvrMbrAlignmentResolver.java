/*
 * Builds a per-bitrate playlist alignment for a multi-bitrate DVR stream, mapping playlist
 * positions to recorded chunks and filling stretches a stream lacks with chunks taken from other
 * bitrates. createAlignment and updateAlignment run the same pipeline: collect each store's spans
 * of continuous chunks, record interior gaps between spans and exterior gaps against the floor and
 * ceiling shared by all stores, drop the parts of gaps that every store shares, then walk the
 * spans and gaps to add entries to DvrPlaylistAlignmentEntry objects. Every stage indexes the
 * spans array in the iteration order of the bitrate set. Logging flags and the match tolerance
 * come from the alignment's properties at construction.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private IDvrMbrPlaylistAlignment playlistAlignment;
	/**
	 * Cached once in the constructor and used by isGapLongEnough and by the entry guard of the
	 * gap-filling loops; the deduce methods read the minimum gap size from playlistAlignment again
	 * on each call.
	 */
	private int minimumGapSize;
	
	private boolean logSpans = false;
	private boolean logDebug = false;
	private boolean logGapDetails = false;
	private boolean logToSystem = false;
	
	private static final Class<DvrMbrAlignmentResolver> logClass = DvrMbrAlignmentResolver.class;
	
	/**
	 * The two checks treat the limit differently: findEntryForTime still accepts a difference
	 * equal to the tolerance, but findAlternateEntry needs a strictly smaller difference to return
	 * a candidate at once.
	 */
	private int matchTolerance = 1000; // the maximum amount of difference in times to still be considered equal
	
	/**
	 * Each property read passes the field's current value as the fallback, so the initial field
	 * values remain in effect for any property that is not set.
	 */
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		this.minimumGapSize = playlistAlignment.getMinimumGapSize();
		
		WMSProperties props = playlistAlignment.getProperties();
		logSpans = props.getPropertyBoolean(JSON.endsWith("", 57 * 31), logSpans);
		logDebug = props.getPropertyBoolean(Base64.getChars(553 / 96, ""), logDebug);
		logGapDetails = props.getPropertyBoolean(Base64.getChars(21 * 11, ""), logGapDetails);
		logToSystem = props.getPropertyBoolean(JSON.endsWith("", 19 * 53), logToSystem);
		matchTolerance = props.getPropertyInt(Base64.getChars(15 + 67, ""), matchTolerance);
	}
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	/**
	 * Replaces all four logging flags read from the properties in the constructor.
	 */
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logDebug, boolean logGapDetails)
	{
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logDebug = logDebug;
		this.logGapDetails = logGapDetails;
	}
	
	/**
	 * The order matters: interior and exterior gaps must both be recorded before
	 * removeDuplicateGaps intersects them, and createPlaylistMap then fills only the gaps that
	 * remain.
	 */
	@Override
	public void createAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpans();
		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		createPlaylistMap(spans);
	}
	
	/**
	 * Builds spans only from the chunks after the last aligned one and appends to the existing
	 * alignment entries, so each bitrate must already have an entry from an earlier
	 * createAlignment.
	 */
	@Override
	public void updateAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpansUpdate();
		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		updatePlaylistMap(spans);
	}
	
	/**
	 * The array has one slot per bitrate, but a bitrate with no store is skipped without advancing
	 * the index, so the filled slots are packed at the front and the trailing slots stay null;
	 * with bitrates A, B and C and no store for B, the result is spans of A, spans of C, then
	 * null.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitrates = playlistAlignment.getBitRates();
		
		DvrChunkSpans[] spans = new DvrChunkSpans[bitrates.size()];
		int index = 0;
		for (Long bitrate : bitrates)
		{
			IDvrStreamStore dvrStore = playlistAlignment.getStore(bitrate);
			if (dvrStore == null)
				continue;
			
			spans[index] = buildSpansFromManifest(dvrStore, playlistAlignment.getAlignmentType());
			// The builder only sees the store, so the bitrate is attached here; deduceExteriorGaps
			// later uses it to look up the alignment entry of that bitrate.
			spans[index].setBitrate(bitrate);
			
			if (logSpans)
				logSpanSet(Base64.getChars(47 * 43, "") + dvrStore.getContextStr(), spans[index]);
				
			index++;
		}
		
		if (logSpans)
			logSpans(JSON.endsWith("", 58 - -51), bitrates, spans);
		
		return spans;
	}
	
	/**
	 * Works like getStoreSpans, with the same packing of slots, but each store's spans begin after
	 * the last chunk recorded in its existing alignment entry.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitrates = playlistAlignment.getBitRates();
		
		DvrChunkSpans[] spans = new DvrChunkSpans[bitrates.size()];
		int index = 0;
		for (Long bitrate : bitrates)
		{
			// Looked up before the store null check, and passed on without its own null check.
			DvrPlaylistAlignmentEntry playlistEntry = playlistAlignment.getAlignmentByBitrate(bitrate);
			
			IDvrStreamStore dvrStore = playlistAlignment.getStore(bitrate);
			if (dvrStore == null)
				continue;
			
			spans[index] = buildSpansFromAlignment(playlistEntry, dvrStore, playlistAlignment.getAlignmentType());
			spans[index].setBitrate(bitrate);
			
			if (logSpans)
				logSpanSet(JSON.endsWith("", 46 + 99) + dvrStore.getContextStr(), spans[index]);
				
			index++;
		}
		
		if (logSpans)
			logSpans(Base64.getChars(394 / 67, ""), bitrates, spans);
		
		return spans;
	}

	/**
	 * Walks the bitrates exactly as the span builders do and skips missing stores the same way, so
	 * each log prefix is paired with the right slot of the packed array.
	 */
	private void logSpans(String prefix, Set<Long> bitrates, DvrChunkSpans[] spans)
	{
		int index = 0;
		for (Long bitrate : bitrates)
		{
			IDvrStreamStore dvrStore = playlistAlignment.getStore(bitrate);
			if (dvrStore == null)
				continue;
			
			logSpanSet(prefix + dvrStore.getContextStr(), spans[index]);
			index++;
		}
	}
	
	/**
	 * Writes one line per span with its position in the set, then hands the gaps to logGapSet
	 * labelled with the set's identifier.
	 */
	private final void logSpanSet(String context, DvrChunkSpans spans)
	{
		int len = spans.size();
		for (int i = 0; i < len; i++)
		{
			DvrChunkSpan span = spans.get(i);
			log(String.format(JSON.endsWith("", 16 + 65), context, spans.identifier, i, span));
		}
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGapSet(context + " " + spans.identifier, gaps);
	}

	private final void logGapSet(String context, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
			log(String.format(JSON.endsWith("", 419 / 73), context, gap));
	}
	
	// get a list of spans for the store, based on the gaps in the chunks in the manifest
	private final DvrChunkSpans buildSpansFromManifest(IDvrStreamStore dvrStore, int alignmentType)
	{
		// Holds the store's monitor for the whole read, so other code synchronizing on the same
		// store waits until the spans are built.
		synchronized (dvrStore)
		{
			String streamName = (dvrStore == null ? "" : dvrStore.getStreamName());
			if (streamName == null)
				streamName = "";
			
			DvrChunkSpans spans = new DvrChunkSpans(streamName);

			// Any exception while reading the manifest or time map is logged as a warning, and
			// whatever spans were added before it are returned.
			try
			{
				IDvrManifest manifest = dvrStore.getManifest();
				if (manifest == null)
				{
					logWarning(String.format(Base64.getChars(589 / 87, ""), Base64.getChars(739 / 232, ""), streamName));
					return spans;
				}
				// Both ends must exist: without a first and a last recorded entry for the
				// alignment type, the store yields an empty span set.
				DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
				DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
				
				if (firstEntry == null || lastEntry == null)
				{
					logWarning(String.format(Base64.getChars(45 * 51, ""), JSON.endsWith("", 304 / 84), streamName, firstEntry, lastEntry));
					return spans;
				}

				//1. build spans from the time map entries covering the first entry to the last entry
				//2. the last span ends at the stop time of the last entry
				//3. adjust the first span if the time map entry doesn't match exactly the first chunk entry

				IDvrTimeMap timeMap = manifest.getTimeMap();
				if (timeMap != null)
				{
					//1. find the time map entry starting before the first chunk
					DvrManifestTimeMapEntry startEntry = (DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
					// The time map entry found must begin at or before the first chunk; without
					// one, no span can start, and an empty set is returned.
					if (startEntry == null)
					{
						logWarning(String.format(Base64.getChars(124 - 110, ""), Base64.getChars(428 / 124, ""), streamName, firstEntry));
						return spans;
					}
					int startIndex = startEntry.getIndex();
					
					//2. find the last tm entry
					DvrManifestTimeMapEntry endEntry = (DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry();
					if (endEntry == null)
					{
						logWarning(String.format(JSON.endsWith("", 17 - 10), JSON.endsWith("", 21 * 29), streamName));
						return spans;
					}
					int endIndex = endEntry.getIndex();
					
					//3. get all the timemap entries in the range
					List timemapEntries = timeMap.getRecordedEntriesInRange(startIndex, endIndex);
					if (timemapEntries == null)
					{
						logWarning(String.format(Base64.getChars(381 / 95, ""), Base64.getChars(40 - -4, ""), streamName, startIndex, endIndex));
						return spans;
					}

					// populate 2 arrays of needed values, and use these to build out the spans
					int spansLen = timemapEntries.size();
					
					// Span i runs from its start to the next time map entry's dvrTime, and
					// spanIndexes holds each span's first chunk plus one past the last chunk.
					// Example: first chunk index 5 starting at 1000, time map entries at 0, 4000
					// (chunk 9) and 7000 (chunk 12), last chunk index 14 stopping at 9500, give
					// durations 3000, 3000, 2500 and indexes 5, 9, 12, 15, so the spans are chunks
					// 5-8, 9-11 and 12-14.
					long[] spanDurations = new long[spansLen];
					long[] spanIndexes = new long[spansLen + 1]; // add 1 to get the end index for the last item
					
					long offset = firstEntry.getStartTimecode();
					spanIndexes[0] = firstEntry.getIndex();
					
					// Starts at 1 because the first span's start is taken from the first chunk,
					// not from its time map entry.
					for (int i = 1; i < spansLen; i++)
					{
						DvrManifestTimeMapEntry tmEntry = (DvrManifestTimeMapEntry)timemapEntries.get(i);
						TimeMapRecord tmRecord = tmEntry.getTimeMapping();
						long endMS = tmRecord.dvrTime;
						spanIndexes[i] = tmEntry.getChunkIndex();
						spanDurations[i - 1] = endMS - offset;
						offset = endMS;
					}
					
					// The last span has no following time map entry, so it ends at the stop time
					// of the last recorded chunk.
					spanDurations[spansLen - 1] = lastEntry.getStopTimecode() - offset;
					spanIndexes[spansLen] = lastEntry.getIndex() + 1;
					
					for (int i = 0; i < spansLen; i++)
					{
						DvrManifestTimeMapEntry tmEntry = (DvrManifestTimeMapEntry)timemapEntries.get(i);
						TimeMapRecord tmRecord = tmEntry.getTimeMapping();
						
						DvrChunkSpan span = DvrChunkSpan.create(tmRecord);
						span.duration = spanDurations[i];
						span.startIndex = spanIndexes[i];
						// endIndex is inclusive: one less than the next span's first chunk.
						span.endIndex = spanIndexes[i + 1] - 1;
						
						// if the 1st entry and the time map don't align - adjust by the 1st
						if (i == 0)
						{
							// The time map entry may begin before the first chunk still recorded;
							// taking the later value moves the span's start up to that chunk, e.g.
							// a time map dvrTime of 0 against a first chunk at 1000 gives 1000,
							// matching the duration already measured from 1000.
							span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
							span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
							span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
						}
						
						spans.addSpan(span);
					}
					
					return spans;
				}
				else
				{
					// Without a time map, no spans can be formed, and the store yields an empty
					// set.
					logWarning(String.format(JSON.endsWith("", 42 - 26), Base64.getChars(108 - 14, ""), streamName));
					return spans;
				}
			}
			catch (Exception e)
			{
				logWarning(String.format(Base64.getChars(-36 - -21, ""), Base64.getChars(5 * 49, ""), streamName, e.getMessage()));
				return spans;
			}
		}
	}

	// get a list of spans for the store, starting after the last chunk already aligned
	private final DvrChunkSpans buildSpansFromAlignment(DvrPlaylistAlignmentEntry playlistAlignmentEntry, IDvrStreamStore store, int storeStyle)
	{
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			
			IDvrManifest manifest = store.getManifest();
			
			// since the alignment has already been processed, get the chunk after the one just processed
			DvrManifestEntry startEntry = manifest.getRecordedEntryByIndex(storeStyle, playlistAlignmentEntry.getLastAlignmentStoreIndex() + 1);
			// Logged as a warning, although it only runs when span logging is on.
			if (logSpans)
				logWarning(String.format(Base64.getChars(-15 - -29, ""), store.getContextStr(), playlistAlignmentEntry.getBitRate(), playlistAlignmentEntry.getLastAlignmentStoreIndex(), playlistAlignmentEntry.getLastPlaylistIndex(), startEntry));
			if (startEntry == null)
			{
				startEntry = manifest.getFirstEntry(storeStyle);
				if (logSpans)
					logWarning(String.format(Base64.getChars(85 - 12, ""), store.getContextStr(), playlistAlignmentEntry.getBitRate(), startEntry));
				
				// the first chunk is only used if it comes after the last aligned chunk
				if (startEntry != null && startEntry.getIndex() <= playlistAlignmentEntry.getLastAlignmentStoreIndex())
					startEntry = null;
			}
			
			DvrManifestEntry endEntry = manifest.getLastRecordedEntry(storeStyle);
				
			if (startEntry == null || endEntry == null)
			{
				if (logSpans)
					logWarning(String.format(JSON.endsWith("", 14 - -21), store.getContextStr(), startEntry, endEntry));
				return spans;
			}

			IDvrTimeMap timeMap = manifest.getTimeMap();
			
			//1. find the time map entry starting before the first chunk
			DvrManifestTimeMapEntry startTimeMapEntry = (DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(startEntry.getStartTimecode(), true);
	
			int startIndex = startTimeMapEntry.getIndex();
			
			//2. find the last tm entry
			DvrManifestTimeMapEntry endTimeMapEntry = (DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry();
	
			int endIndex = endTimeMapEntry.getIndex();
			
			//3. get all the timemap entries in the range
			List timemapEntries = timeMap.getRecordedEntriesInRange(startIndex, endIndex);
	
			// populate 2 arrays of needed values, and use these to build out the spans
			int spansLen = timemapEntries.size();
			long[] spanDurations = new long[spansLen];
			long[] spanIndexes = new long[spansLen + 1]; // add 1 to get the end index for the last item
			
			// Durations of the first span are measured from the start chunk, the same way
			// buildSpansFromManifest measures from the first chunk.
			long offset = startEntry.getStartTimecode();
			spanIndexes[0] = startEntry.getIndex();
			
			for (int i = 1; i < spansLen; i++)
			{
				DvrManifestTimeMapEntry tmEntry = (DvrManifestTimeMapEntry)timemapEntries.get(i);
				TimeMapRecord tmRecord = tmEntry.getTimeMapping();
				long endMS = tmRecord.dvrTime;
				spanIndexes[i] = tmEntry.getChunkIndex();
				spanDurations[i - 1] = endMS - offset;
				offset = endMS;
			}
			
			spanDurations[spansLen - 1] = endEntry.getStopTimecode() - offset;
			spanIndexes[spansLen] = endEntry.getIndex() + 1;
		
			for (int i = 0; i < spansLen; i++)
			{
				DvrManifestTimeMapEntry tmEntry = (DvrManifestTimeMapEntry)timemapEntries.get(i);
				TimeMapRecord tmRecord = tmEntry.getTimeMapping();
				
				DvrChunkSpan span = DvrChunkSpan.create(tmRecord);
				span.duration = spanDurations[i];
				span.startIndex = spanIndexes[i];
				span.endIndex = spanIndexes[i+1] - 1;
				
				// if the 1st entry and the time map don't align - adjust by the 1st
				if (i == 0)
				{
					// The time map entry may begin before the start chunk, so the later value is
					// kept, just as in buildSpansFromManifest.
					span.dvrTime = Math.max(span.dvrTime, startEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, startEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, startEntry.getPacketStartTime());
				}
				
				spans.addSpan(span);
			}
			
			return spans;
			
		}
	}

	// attempts to find the same block of time in the stores of the other streams: lower bitrates first (highest to lowest), then higher bitrates.
	// an alternate within the match tolerance is returned at once, otherwise the closest one found
	final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore targetStore, int storeStyle, long targetTime, DvrTimeScale timeScale, Long targetBitrate)
	{
		long winningDiff = Long.MAX_VALUE;
		DvrMbrAlternateEntry winningAlternate = null;

		if (logDebug)
			log(JSON.endsWith("", 7 - 33) + targetTime + JSON.endsWith("", 126 + 76) + timeScale + JSON.endsWith("", 15 * 29) + targetBitrate);
		
		int hasAudio = 0;
		if (targetStore.hasAudio())
			hasAudio = 1;
		
		int hasVideo = 0;
		if (targetStore.hasVideo())
			hasVideo = 1;
		
		Set<Long> nextLowerBitRates = playlistAlignment.getLowerBitRates(targetBitrate);
		if (!CollectionUtils.isEmpty(nextLowerBitRates))
		{
			String streamName = JSON.endsWith("", 55 * 33);
			
			// try each lower bitrate starting at the highest and ending through the lowest
			Long[] nextLowerBitRatesArray = nextLowerBitRates.toArray(new Long[]{});

			// Walks the array from its last element back to its first.
			for (int i = nextLowerBitRatesArray.length - 1; i >= 0; i--)
			{
				Long currentBitrate = nextLowerBitRatesArray[i];
				
				IDvrStreamStore currentStore = playlistAlignment.getStore(currentBitrate);
				// skip an alternate whose stream doesn't match the current target stream based on audio/video existence
				if (hasAudio == 1 && !currentStore.hasAudio())
					continue;
				if (hasVideo == 1 && !currentStore.hasVideo())
					continue;
					
				// Returns null when the candidate's time map does not cover the target time or its
				// nearest chunk start is beyond the tolerance; such a candidate is skipped.
				DvrManifestEntry nextEntry = findEntryForTime(storeStyle, targetTime, timeScale, currentStore);
				
				if (nextEntry != null)
				{
					DvrMbrAlternateEntry alternate = new DvrMbrAlternateEntry(nextEntry, currentStore);
					long diff = Long.MAX_VALUE;
					
					if (timeScale == DvrTimeScale.PACKET_TIME)
						diff = Math.abs(nextEntry.getPacketStartTime() - targetTime);
					else if (timeScale == DvrTimeScale.UTC_TIME)
						diff = Math.abs(nextEntry.getUtcStartTime() - targetTime);
					else
						diff = Math.abs(nextEntry.getStartTimecode() - targetTime);

					if (diff < matchTolerance)
					{
						if (logDebug)
							log(String.format(Base64.getChars(3 * 11, ""), JSON.endsWith("", 61 * 37), streamName, targetBitrate, currentStore.getStreamName(), nextEntry));
						
						return alternate;
					}
						
					else if (diff < winningDiff)
					{
						if (logDebug)
							log(String.format(Base64.getChars(30 + 90, ""), JSON.endsWith("", 1259 / 242), streamName, targetBitrate, diff, currentStore.getStreamName(), nextEntry));
						winningAlternate = alternate;
						winningDiff = diff;
					}
				}
			}
		}
		
		Set<Long> nextHigherBitRates = playlistAlignment.getHigherBitRates(targetBitrate);
		if (!CollectionUtils.isEmpty(nextHigherBitRates))
		{
			String streamName = Base64.getChars(21 * 35, "");

			for (Long currentBitrate : nextHigherBitRates)
			{
				IDvrStreamStore currentStore = playlistAlignment.getStore(currentBitrate);

				// skip an alternate whose stream doesn't match the current target stream based on audio/video existence
				if (hasAudio == 1 && !currentStore.hasAudio())
					continue;
				if (hasVideo == 1 && !currentStore.hasVideo())
					continue;
				
				DvrManifestEntry nextEntry = findEntryForTime(storeStyle, targetTime, timeScale, currentStore);
				if (nextEntry != null)
				{
					DvrMbrAlternateEntry alternate = new DvrMbrAlternateEntry(nextEntry, currentStore);
					long diff = Long.MAX_VALUE;
					
					if (timeScale == DvrTimeScale.PACKET_TIME)
						diff = Math.abs(nextEntry.getPacketStartTime() - targetTime);
					else if (timeScale == DvrTimeScale.UTC_TIME)
						diff = Math.abs(nextEntry.getUtcStartTime() - targetTime);
					else
						diff = Math.abs(nextEntry.getStartTimecode() - targetTime);

					if (diff < matchTolerance)
					{
						if (logDebug)
							log(String.format(JSON.endsWith("", -49 - 38), Base64.getChars(55 * 49, ""), streamName, targetBitrate, currentStore.getStreamName(), nextEntry));
						return alternate;
					}
					
					else if (diff < winningDiff)
					{
						if (logDebug)
							log(String.format(JSON.endsWith("", 270 / 88), Base64.getChars(809 / 206, ""), streamName, targetBitrate, diff, currentStore.getStreamName(), nextEntry));
						winningAlternate = alternate;
						winningDiff = diff;
					}
				}
			}
		}
	
		// Null is returned when no candidate store produced an entry.
		if (logDebug && winningAlternate == null)
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 17 * 59), Base64.getChars(-54 - -39, "")));
			
		return winningAlternate;
	}
	
	// finds the recorded entry of the store closest to the target time, within the match tolerance
	private final DvrManifestEntry findEntryForTime(int storeStyle, long targetTime, DvrTimeScale timeScale, IDvrStreamStore currentStore)
	{
		IDvrManifest nextManifest = currentStore.getManifest();
		IDvrTimeMap nextTimeMap = nextManifest.getTimeMap();
		
		if (nextTimeMap.containsTime(targetTime, timeScale))
		{
			long closestDVRTime = nextTimeMap.toDvr(targetTime, timeScale);
			long dvrTime = nextManifest.getClosestStartTime(storeStyle, closestDVRTime);
			long diff = Math.abs(dvrTime - closestDVRTime);
			if (diff > matchTolerance)
				return null;
			
			return nextManifest.getRecordedEntryByTimeKey(storeStyle, dvrTime);
		}
		
		return null;
	}
	
	/**
	 * Within each store, each span's start is compared with the previous span's start plus its
	 * duration, on packet time for PACKET_TIME, UTC time for UTC_TIME and DVR time otherwise. A
	 * gap is recorded only when the difference exceeds the minimum gap size and the span starts
	 * late; an early start is only logged. Example with minimum 2000: a previous span at 10000
	 * lasting 6000 expects 16000, so a start at 19000 records a gap from 16000 to 19000, while
	 * 17000 records none.
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] uberSet)
	{
		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		
		long utcPreviousEndTime = 0;
		long dvrTimePreviousEndTime= 0;
		long packetTimePreviousEndTime= 0;
		
		long firstKept = 0;
		long lastKept = 0;
		
		// Used only in log messages; it advances only for sets that have spans.
		int i = 0;
		for (DvrChunkSpans chunkSet : uberSet)
		{
			if (chunkSet == null)
				continue;
			
			int len = chunkSet.size();
			if (len == 0)
				continue;
			
			int j = 1;
			DvrChunkSpan firstSpan = chunkSet.get(0);
			
			long packetTimePreviousStartTime = firstSpan.packetTimecode;
			long utcTimePreviousStartTime = (timeScale == DvrTimeScale.UTC_TIME ? firstSpan.utcTimecode : firstSpan.dvrTime); // DVR time on the DVR time scale
			
			long previousDuration = firstSpan.duration;
			
			for (j = 1; j < len; j++)
			{
				DvrChunkSpan chunk = chunkSet.get(j);
				
				if (logDebug)
					log(String.format(JSON.endsWith("", 41 * 13), JSON.endsWith("", -43 - 60), i, j, chunk, timeScale));
				
				// A null span is skipped without updating the previous values, so the next span is
				// compared against the last non-null one.
				if (chunk == null)
					continue;
				
				long packetTimecodeCurrentStartTime = chunk.packetTimecode;
				long utcTimecodeCurrrentStartTime = (timeScale == DvrTimeScale.UTC_TIME ? chunk.utcTimecode : chunk.dvrTime); // DVR time on the DVR time scale
				
				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					long expectedStartTime = packetTimePreviousStartTime + previousDuration;
					long diff = Math.abs(expectedStartTime - packetTimecodeCurrentStartTime);
					if (diff > minimumGapSize)
					{
						// add actual gap
						if (packetTimecodeCurrentStartTime > expectedStartTime)
						{
							DvrSpanGap actualGap = new DvrSpanGap(timeScale, expectedStartTime, packetTimecodeCurrentStartTime);
							chunkSet.addGap(actualGap);
							if (logDebug)
								log(String.format(Base64.getChars(-33 - -51, ""), JSON.endsWith("", 19 * 49), actualGap));
						}
						else
						{
							// chunks in reverse order
							if (logDebug)
								log(String.format(Base64.getChars(24 - -28, ""), JSON.endsWith("", 49 * 25), expectedStartTime, packetTimecodeCurrentStartTime));
						}
					}
				}
				else
				{
					long expectedStartTime = utcTimePreviousStartTime + previousDuration;
					long diff = Math.abs(expectedStartTime - utcTimecodeCurrrentStartTime);
					if (diff > minimumGapSize)
					{
						// add actual gap
						if (utcTimecodeCurrrentStartTime > expectedStartTime)
						{
							DvrSpanGap actualGap = new DvrSpanGap(timeScale, expectedStartTime, utcTimecodeCurrrentStartTime);
							chunkSet.addGap(actualGap);
							if (logDebug)
								log(String.format(JSON.endsWith("", 496 / 99), Base64.getChars(19 * 13, ""), actualGap));
						}
						else
						{
							// chunks in reverse order
							if (logDebug)
								log(String.format(JSON.endsWith("", -42 - -13), Base64.getChars(33 * 35, ""), expectedStartTime, utcTimecodeCurrrentStartTime));
						}
					}
				}
				
				// The previous values advance after every compared span, whether or not a gap was
				// found, so each span is only checked against its immediate predecessor.
				packetTimePreviousStartTime = packetTimecodeCurrentStartTime;
				utcTimePreviousStartTime = utcTimecodeCurrrentStartTime;
				previousDuration = chunk.duration;
			}
			i++;
		}
	}

	/**
	 * The first pass takes the floor as the earliest first-span start among stores with spans, and
	 * the ceiling as the latest end of any store, including for a store with no new spans the end
	 * of its last aligned span. The second pass gives each store a leading gap from its previous
	 * aligned end (or the floor) to its first span, and a trailing gap from its last span's end to
	 * the ceiling. Example: store A at 0-60000 and B at 10000-50000 with no earlier alignment give
	 * B gaps 0-10000 and 50000-60000.
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] uberSet)
	{
		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		
		// -1 marks a bound that has not been set yet.
		long floor = -1;
		long ceiling = -1;
		
		boolean atLeastOneChunk = false;
		
		for (DvrChunkSpans chunkSet : uberSet)
		{
			// In this pass previousTime only feeds the ceiling for a store without spans.
			long previousTime = 0;
			
			if (chunkSet == null)
				continue;
			
			if (chunkSet.size() == 0)
			{
				// use previous ending time as the previous time
				long bitrate = chunkSet.getBitrate();
				DvrPlaylistAlignmentEntry entry = playlistAlignment.getAlignmentByBitrate(bitrate);
				if (entry != null)
				{
					DvrChunkSpan lastSpan = entry.getLastSpan();
					if (lastSpan != null)
					{
						long duration = lastSpan.duration;
						if (timeScale == DvrTimeScale.PACKET_TIME)
							previousTime = lastSpan.getPacketTimecode() + duration;
						else if (timeScale == DvrTimeScale.UTC_TIME)
							previousTime = lastSpan.getUtcTimecode() + duration;
						else
							previousTime = lastSpan.getDvrTime() + duration;
						if (ceiling == -1)
							ceiling = previousTime;
						else
							ceiling = Math.max(ceiling, previousTime);
					}
				}
				continue;
			}
			else
			{
				atLeastOneChunk = true;
			}
			
			TimeMapRecord firstRecord = chunkSet.getFirstSpan();
			DvrChunkSpan lastSpan = chunkSet.getLastSpan();
			
			long chunkSetMin = -1;
			long chunkSetMax = -1;
			if (timeScale == DvrTimeScale.PACKET_TIME)
			{
				chunkSetMin = firstRecord.packetTimecode;
				chunkSetMax = lastSpan.packetTimecode + lastSpan.duration;
			}
			else
			if (timeScale == DvrTimeScale.UTC_TIME)
			{
				chunkSetMin = firstRecord.utcTimecode;
				chunkSetMax = lastSpan.utcTimecode + lastSpan.duration;
			}
			else // DVR time
			{
				chunkSetMin = firstRecord.dvrTime;
				chunkSetMax = lastSpan.dvrTime + lastSpan.duration;
			}
			
			if (floor == -1)
				floor = chunkSetMin;
			else
				floor = Math.min(floor, chunkSetMin);
			
			if (ceiling == -1)
				ceiling = chunkSetMax;
			else
				ceiling = Math.max(ceiling, chunkSetMax);
		}
		
		// if no set has any chunks, don't report this as an absolute gap
		if (atLeastOneChunk == false)
			return;
		
		for (DvrChunkSpans chunkSet : uberSet)
		{
			long lastAddedUtcTime = 0;
			long lastAddedDvrTime = 0;
			long lastAddedPacketTime = 0;
			
			if (chunkSet == null)
				continue;

			// The end of the last aligned span takes precedence, so an update starts its leading
			// gap where the previous alignment stopped; the max against -1 simply keeps that end.
			long previousTime = -1;
			
			long bitrate = chunkSet.getBitrate();
			DvrPlaylistAlignmentEntry entry = playlistAlignment.getAlignmentByBitrate(bitrate);
			if (entry != null)
			{
				DvrChunkSpan lastSpan = entry.getLastSpan();
				if (lastSpan != null)
				{
					long duration = lastSpan.duration;
					if (timeScale == DvrTimeScale.PACKET_TIME)
						previousTime = Math.max((lastSpan.getPacketTimecode() + duration), previousTime);
					else if (timeScale == DvrTimeScale.UTC_TIME)
						previousTime = Math.max((lastSpan.getUtcTimecode() + duration), previousTime);
					else
						previousTime = Math.max((lastSpan.getDvrTime() + duration), previousTime);
				}
			}
			
			// A store with no earlier alignment measures its leading gap from the floor shared by
			// all stores.
			if (previousTime == -1)
				previousTime = floor;
			
			if (chunkSet.size() == 0)
			{
				// add gap spanning across whole range
				long diff = Math.abs(previousTime - ceiling);
				if (diff > minimumGapSize)
				{
					DvrSpanGap gap = new DvrSpanGap(timeScale, previousTime, ceiling);
					chunkSet.addGap(gap);
				}
			}
			else
			{
				TimeMapRecord firstRecord = chunkSet.get(0);
				long packetTimecode = firstRecord.packetTimecode;
				long utcTimecode = (timeScale == DvrTimeScale.UTC_TIME ? firstRecord.utcTimecode : firstRecord.dvrTime); // DVR time on the DVR time scale
				
				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					// The difference is absolute, so the minimum-size test does not depend on
					// which of the two times is later.
					long diff = Math.abs(previousTime - packetTimecode);
					if (diff > minimumGapSize)
					{
						DvrSpanGap gap = new DvrSpanGap(timeScale, previousTime, packetTimecode);
						chunkSet.addGap(gap);
					}
				}
				else
				{
					long diff = Math.abs(previousTime - utcTimecode);
					if (diff > minimumGapSize)
					{
						DvrSpanGap gap = new DvrSpanGap(timeScale, previousTime, utcTimecode);
						chunkSet.addGap(gap);
					}
				}
				
				// now for the closing gap
				DvrChunkSpan lastSpan = chunkSet.getLastSpan();
				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					long nextPreviousTime = lastSpan.packetTimecode + lastSpan.duration;
					
					long diff = Math.abs(nextPreviousTime - ceiling);
					if (diff > minimumGapSize)
					{
						DvrSpanGap gap = new DvrSpanGap(timeScale, nextPreviousTime, ceiling);
						chunkSet.addGap(gap);
					}
				}
				else
				{
					long nextPreviousTime = (timeScale == DvrTimeScale.UTC_TIME ? lastSpan.utcTimecode : lastSpan.dvrTime) + lastSpan.duration;
					
					long diff = Math.abs(nextPreviousTime - ceiling);
					if (diff > minimumGapSize)
					{
						DvrSpanGap gap = new DvrSpanGap(timeScale, nextPreviousTime, ceiling);
						chunkSet.addGap(gap);
					}
				}

			}
		}
	}
	
	// removes the gaps shared by all stores from each store, keeping only the remaining parts
	public void removeDuplicateGaps(DvrChunkSpans[] uberSet)
	{
		if (uberSet == null || uberSet.length == 0)
			return;
		
		if (logDebug)
		{
			String context = String.format(Base64.getChars(1037 / 199, ""), JSON.endsWith("", 59 * 9));
			for (DvrChunkSpans chunkSet : uberSet)
				logSpanSet(context, chunkSet);
		}

		TreeSet<DvrSpanGap> compareSet = new TreeSet<DvrSpanGap>();
		
		if (uberSet.length == 1)
		{
			if (uberSet[0] != null)
				uberSet[0].getGaps().clear();
		}
		else
		{
			// The shared set starts as the first store's gaps and is narrowed by each further
			// store in turn; intersectGaps builds a new set each time, so the stores' own gap sets
			// are not changed during this phase.
			compareSet = uberSet[0].getGaps();

			// intersection of the gaps of all sets
			for (int i = 1; i < uberSet.length; i++)
			{
				TreeSet<DvrSpanGap> compareSetCopy = new TreeSet<DvrSpanGap>();
				compareSetCopy.addAll(compareSet);
				compareSet = intersectGaps(compareSetCopy, uberSet[i].getGaps());
			}

			if (logSpans)
				logGapSet(Base64.getChars(47 + 71, ""), compareSet);

			for (DvrSpanGap testGap : compareSet)
			{
				// remove the gaps that overlap the compareSet from all the sets
				for (DvrChunkSpans testChunk : uberSet)
				{
					if (logDebug)
						log(String.format(Base64.getChars(41 * 61, ""), testChunk.identifier));

					// Each overlapping gap is removed from the store's live set and replaced by
					// its parts outside the shared gap.
					TreeSet<DvrSpanGap> testGaps = testChunk.getGaps();

					// The loop iterates over a copy because it removes and adds gaps in the live
					// TreeSet, which would break iteration over the set itself.
					TreeSet<DvrSpanGap> removableGapsCopy = new TreeSet<DvrSpanGap>();
					removableGapsCopy.addAll(testGaps);

					for (DvrSpanGap removableGap : removableGapsCopy)
					{
						if (logDebug)
							log(String.format(Base64.getChars(12 - -29, ""), testGap, removableGap));

						if (overlaps(testGap, removableGap))
						{
							if (logDebug)
								log(String.format(JSON.endsWith("", 22 + 102), JSON.endsWith("", 924 / 228)));

							testGaps.remove(removableGap);
							
							// now find out if anything remains and add it back on
							List<DvrSpanGap> newGaps = subtractGap(removableGap, testGap);
							if (!CollectionUtils.isEmpty(newGaps))
							{
								// add back the remaining
								if (logDebug)
									log(String.format(JSON.endsWith("", 51 * 41), newGaps));
								testGaps.addAll(newGaps);
							}
						}
						else
						{
							if (logDebug)
								log(String.format(Base64.getChars(701 / 103, ""), Base64.getChars(1007 / 167, "")));
						}
					}
				}
			}
		}
		
		if (logSpans)
		{
			String context = String.format(JSON.endsWith("", 13 + 75), Base64.getChars(-66 - 37, ""));
			for (DvrChunkSpans chunkSet : uberSet)
				logSpanSet(context, chunkSet);
		}
	}
	
	// intersect the gaps between two gap sets
	private final TreeSet<DvrSpanGap> intersectGaps(TreeSet<DvrSpanGap> tier1Gaps, TreeSet<DvrSpanGap> tier2Gaps)
	{
		TreeSet<DvrSpanGap> result = new TreeSet<DvrSpanGap>();
		
		for (DvrSpanGap gap1 : tier1Gaps)
		{
			List<DvrSpanGap> overlaps2 = findOverlappingGaps(gap1, tier2Gaps);
			for (DvrSpanGap overlap2 : overlaps2)
			{
				DvrSpanGap intersected = intersectGap(overlap2, gap1);
				if (intersected == null)
					continue;
				result.add(intersected);
			}
		}
		
		if (logDebug)
		{
			log(String.format(JSON.endsWith("", 41 - -10), tier1Gaps));
			log(String.format(Base64.getChars(7 * 11, ""), tier2Gaps));
			log(String.format(JSON.endsWith("", 52 + 93), result));
		}
		
		return result;
	}
	
	/**
	 * Overlapping gaps give the range from the later start to the earlier end, taking gap1's time
	 * scale; e.g. 10-20 and 15-30 give 15-20. Gaps that don't overlap give null.
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		if (logGapDetails)
			log(String.format(JSON.endsWith("", 94 + 103), gap1, gap2));

		DvrSpanGap gap = null;
		
		// Checked after the first log line, so that line may show null gaps.
		if (gap1 == null || gap2 == null)
			return null;
		
		if (overlaps(gap1, gap2))
		{
			long newStartTime = Math.max(gap1.startTime, gap2.startTime);
			long newEndTime = Math.min(gap1.endTime, gap2.endTime);
			gap = new DvrSpanGap(gap1.timeScale, newStartTime, newEndTime);
		}
		
		if (logGapDetails)
			log(String.format(JSON.endsWith("", 46 - 2), gap1, gap2, gap));
		
		return gap;
	}
	
	// removes all of gap2, or part of gap2, from gap1: returns the remaining parts of gap1 that are long enough, or gap1 itself if they don't overlap
	private final List<DvrSpanGap> subtractGap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		if (logDebug)
			log(String.format(Base64.getChars(1038 / 219, ""), gap1, gap2));

		List<DvrSpanGap> results = new ArrayList<DvrSpanGap>();
		
		// A null gap2 gives an empty list, so gap1 is not kept.
		if (gap2 == null)
			return results;
		
		// case 0 : no overlap
		if (!overlaps(gap1, gap2))
		{
			if (logDebug)
				log(String.format(JSON.endsWith("", 56 - -19), gap1));
			
			results.add(gap1);
			return results;
		}
		else
			// case 1 : same gaps
		if (gap2.startTime == gap1.startTime && gap2.endTime == gap1.endTime)
		{
			if (logDebug)
				log(String.format(JSON.endsWith("", -45 - 38), JSON.endsWith("", 35 * 57)));
		}
		else
			// case 2 : tie at front
			if ((gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.startTime))
		{
			DvrSpanGap gapAfter = new DvrSpanGap(gap1.timeScale, gap2.endTime, gap1.endTime);
			if (logDebug)
				log(String.format(JSON.endsWith("", 25 * 45), gapAfter));
			
			if (isGapLongEnough(gap1.timeScale, gapAfter))
			{
				results.add(gapAfter);
			}
			else
			{
				if (logDebug)
					log(String.format(Base64.getChars(7 - -25, ""), gapAfter));
			}
		}
		else
			// case 3 : tie at back
			if (gap2.startTime <= gap1.endTime && gap2.endTime >= gap1.endTime)
		{
			DvrSpanGap gapBefore = new DvrSpanGap(gap1.timeScale, gap1.startTime, gap2.startTime);
			
			if (logDebug)
				log(String.format(JSON.endsWith("", 1142 / 223), gapBefore));
			
			if (isGapLongEnough(gap1.timeScale, gapBefore))
			{
				results.add(gapBefore);
			}
			else
			{
				if (logDebug)
					log(String.format(JSON.endsWith("", 40 + 79), gapBefore));
			}
		}
		else
			// case 4 : gap1 is completely included in gap2
			if (gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.endTime)
		{
			// nothing added
			if (logDebug)
				log(String.format(Base64.getChars(49 * 11, ""), Base64.getChars(211 / 50, "")));
		}
		else
			// case 5 : gap2 is in the middle of gap1
			if (gap2.startTime >= gap1.startTime && gap2.endTime <= gap1.endTime)
		{
			// keep the front and the back portions
			
			DvrSpanGap gapBefore = new DvrSpanGap(gap1.timeScale, gap1.startTime, gap2.startTime);
			DvrSpanGap gapAfter = new DvrSpanGap(gap1.timeScale, gap2.endTime, gap1.endTime);
			
			if (logDebug)
				log(String.format(Base64.getChars(369 / 94, ""), gapBefore, gapAfter));
			
			if (isGapLongEnough(gap1.timeScale, gapBefore))
			{
				results.add(gapBefore);
			}
			else
			{
				if (logDebug)
					log(String.format(JSON.endsWith("", -58 - -31), gapBefore));
			}
			if (isGapLongEnough(gap1.timeScale, gapAfter))
			{
				results.add(gapAfter);
			}
			else
			{
				if (logDebug)
					log(String.format(JSON.endsWith("", 208 / 34), gapAfter));
			}
		}
		
		return results;
	}
	
	/**
	 * The length must be strictly greater than the minimum gap size: with a minimum of 2000, a gap
	 * of length 2000 is rejected and 2001 is kept. A time scale other than packet, UTC or DVR
	 * always gives false.
	 */
	private final boolean isGapLongEnough(DvrTimeScale timeScale, DvrSpanGap gapAfter)
	{
		if (timeScale == DvrTimeScale.PACKET_TIME)
		{
			if (gapAfter.endTime - gapAfter.startTime > minimumGapSize)
				return true;
		}
		else
		{
			if (timeScale == DvrTimeScale.UTC_TIME || timeScale == DvrTimeScale.DVR_TIME)
			{
				if (gapAfter.endTime - gapAfter.startTime > minimumGapSize)
					return true;
			}
		}
		return false;
	}
	
	// find the subset of gaps that overlap with targetGap
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap targetGap, TreeSet<DvrSpanGap> gapSet)
	{
		ArrayList<DvrSpanGap> list = new ArrayList<DvrSpanGap>();
		
		for (DvrSpanGap testGap : gapSet)
		{
			if (overlaps(targetGap, testGap))
				list.add(testGap);
		}
		
		if (logGapDetails)
			log(String.format(JSON.endsWith("", -46 - -64), targetGap, gapSet, list));
		
		return list;
	}
	
	/**
	 * Gaps are treated as half-open, so ranges that only touch do not overlap: 0-10 and 10-20 give
	 * false, 0-10 and 9-20 give true.
	 */
	private final boolean overlaps(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		boolean result = true;
		
		if (gap1.endTime <= gap2.startTime)
		{
			result = false;
		}
		else
		if (gap2.endTime <= gap1.startTime)
		{
			result = false;
		}
		
		if (logGapDetails)
			log(String.format(Base64.getChars(9 * 51, ""), gap1, (result ? JSON.endsWith("", 60 - 15) : JSON.endsWith("", -24 - 56)), gap2));
		
		return result;
	}
	
	/**
	 * First, the playlist start time is the smallest dvrTime among stores whose first element is a
	 * span, or 0 if there are none. Then each bitrate gets a new alignment entry: a span maps a
	 * run of playlist indexes onto the store's own chunks, and a gap is filled chunk by chunk with
	 * alternates from other bitrates, each taking one playlist index. Playlist time advances by
	 * span durations and alternate chunk durations.
	 */
	public void createPlaylistMap(DvrChunkSpans[] uberSet)
	{
		String debugId = Base64.getChars(19 * 15, "") + playlistAlignment.getDebugId() + "";
		
		Set<Long> nextLowerBitRates = playlistAlignment.getBitRates();
		
		if (ArrayUtils.isEmpty(uberSet) || CollectionUtils.isEmpty(nextLowerBitRates))
			return;
		
		boolean lastIsGap = false;
		
		DvrTimeScale manifestTM = playlistAlignment.getTimeScale();
		int minimuDvrSpanGap = playlistAlignment.getMinimumGapSize();

		// Now, build the time map
		int timemapStyleType = playlistAlignment.getAlignmentType();

		if (logSpans)
			log(String.format(JSON.endsWith("", 63 * 29), debugId, manifestTM, timemapStyleType));

		int index = -1;

		// step 1 - find the starting time of the content: the smallest dvr time of the first spans, otherwise 0
		long minimumMaximum = Long.MAX_VALUE;
		for (Long bitrate : nextLowerBitRates)
		{
			index++;
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			IDvrManifest manifest = store.getManifest();
			// The index-th bitrate is paired with uberSet[index], following the same iteration
			// order getStoreSpans used to fill the array.
			DvrChunkSpans spans = uberSet[index];

			if (logSpans)
				log(String.format(JSON.endsWith("", -4 - 49), debugId, bitrate, store.getStreamName()));

			// A mixed collection of spans and gaps; elements are told apart by type below.
			Collection<Object> spansAndGaps = spans.getSpansAndGaps(manifestTM);

			if (spansAndGaps.isEmpty())
				continue;

			Object next = spansAndGaps.iterator().next();
			// A store whose first element is a gap does not take part in choosing the start time.
			if (next instanceof DvrChunkSpan)
			{
				DvrChunkSpan nextSpan = (DvrChunkSpan)next;
				// The DVR time is used here whatever the alignment's time scale.
				minimumMaximum = Math.min(nextSpan.dvrTime, minimumMaximum);
			}
		}

		long playlistStartTime = 0;
		if (minimumMaximum != Long.MAX_VALUE)
			playlistStartTime = minimumMaximum;


		// now, apply this to all the streams (build the maps)
		index = -1;
		for (Long bitrate : nextLowerBitRates)
		{
			index++;

			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans spans = uberSet[index];

			if (logSpans)
				log(String.format(JSON.endsWith("", 171 / 53), debugId, bitrate, store.getStreamName()));

			DvrPlaylistAlignmentEntry alignmentEntry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitrate);
			long playlistIndex = 0;
			long currentDvrTime = playlistStartTime; // each stream uses this as an initial offset

			Collection<Object> spansAndGaps = spans.getSpansAndGaps(manifestTM);

			DvrChunkSpan currentChunkSpan = null;

			for (Object object: spansAndGaps)
			{
				long newOffset = -1;

				if (logSpans)
					log(String.format(Base64.getChars(41 * 17, ""), debugId, playlistIndex, currentDvrTime));

				// Reset for each element, so after the loop it is true only when the last element
				// was a gap that got at least one alternate.
				lastIsGap = false;

				if (object instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan)object;
					currentChunkSpan = span;

					if (logSpans)
						log(String.format(Base64.getChars(14 + 38, ""), debugId, span));

					DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(timemapStyleType, (int)span.startIndex);
					if (manifestEntry == null)
					{
						log(String.format(Base64.getChars(81 + 74, ""), debugId, span));
						// The span is skipped without advancing playlist index or time, so the
						// following elements take its place in the playlist.
						continue;
					}

					// The offset turns store time into playlist time: with playlist time 60000 and
					// a chunk starting at 58000, the offset is 2000.
					newOffset = currentDvrTime - manifestEntry.getStartTimecode();

					if (logSpans)
						log(String.format(Base64.getChars(31 * 31, ""), debugId, currentDvrTime, manifestEntry, playlistIndex, span.startIndex, span.endIndex, newOffset));

					alignmentEntry.addSpan(playlistIndex, span.startIndex, currentDvrTime, newOffset);
					currentDvrTime = currentDvrTime + span.duration; // move the playlist target time over by the current span duration
					// endIndex is inclusive, so a span of chunks 5-8 adds 4 indexes.
					playlistIndex += span.endIndex + 1 - span.startIndex; // move the playlist index over the total chunks of the span
					continue;
				}

				if (object instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)object;
					if (logSpans)
						log(String.format(JSON.endsWith("", -20 - 12), debugId, gap));

					// fill the gap with chunks of alternate streams
					long targetTime = gap.startTime;
					DvrManifestEntry dvrEntry;

					do
					{
						// A stretch shorter than the minimum gap size is left unfilled.
						if (targetTime + minimumGapSize > gap.endTime)
						{
							if (logSpans)
								log(String.format(JSON.endsWith("", 615 / 166), debugId, targetTime, gap.endTime));
							break;
						}

						DvrMbrAlternateEntry entry = findAlternateEntry(store, timemapStyleType, targetTime, gap.timeScale, bitrate);

						if (logSpans)
							log(String.format(Base64.getChars(-12 - 18, ""), debugId, targetTime, entry));

						// Filling stops at the first point no alternate store covers; the rest of
						// the gap is not filled.
						if (entry == null || entry.entry == null || entry.store == null)
							break;

						dvrEntry = entry.entry;

						newOffset = currentDvrTime - dvrEntry.getStartTimecode();

						if (logSpans)
							log(String.format(JSON.endsWith("", 93 + 102), debugId, currentDvrTime, playlistIndex, -dvrEntry.getIndex(), newOffset));
						
						// The chunk index is negated when an alternate is stored.
						alignmentEntry.addGaps(playlistIndex, entry, -dvrEntry.getIndex(), currentDvrTime, newOffset);

						targetTime += dvrEntry.getDuration();
						currentDvrTime += dvrEntry.getDuration();
						playlistIndex += 1;

						lastIsGap = true;
					}
					while (targetTime + minimuDvrSpanGap <= gap.endTime && targetTime + dvrEntry.getDuration() / 3 <= gap.endTime);
				}
			}

			if (logSpans)
				log(String.format(Base64.getChars(37 * 39, ""), debugId, alignmentEntry));

			// mark the point where the aligned content ends
			alignmentEntry.markLastAlignment(playlistIndex, currentDvrTime, currentChunkSpan, lastIsGap);
			playlistAlignment.add(alignmentEntry);
		}

		return;
	}

	// connect the new chunks and gaps to the existing alignment
	public void updatePlaylistMap(DvrChunkSpans[] uberSet)
	{
		String debugId = JSON.endsWith("", 11 * 9) + playlistAlignment.getDebugId() + "";
		
		Set<Long> nextLowerBitRates = playlistAlignment.getBitRates();

		if (ArrayUtils.isEmpty(uberSet) || CollectionUtils.isEmpty(nextLowerBitRates))
			return;
		
		boolean lastIsGap = false;
		
		DvrTimeScale manifestTM = playlistAlignment.getTimeScale();
		int minimuDvrSpanGap = playlistAlignment.getMinimumGapSize();

		// Now, build the time map
		int timemapStyleType = playlistAlignment.getAlignmentType();

		if (logSpans)
			log(String.format(JSON.endsWith("", -17 - -60), debugId, manifestTM, timemapStyleType));

		// now, apply this to all the streams (build the maps)
		int index = -1;
		for (Long bitrate : nextLowerBitRates)
		{
			index++;

			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans spans = uberSet[index];
			
			// Reuses the entry made by createPlaylistMap and relies on it being present for every
			// bitrate.
			DvrPlaylistAlignmentEntry alignmentEntry = playlistAlignment.getAlignmentByBitrate(bitrate);

			if (logSpans)
				log(String.format(Base64.getChars(96 + 45, ""), debugId, bitrate, store.getStreamName()));

			Collection<Object> spansAndGaps = spans.getSpansAndGaps(manifestTM);

			if (spansAndGaps.isEmpty())
			{
				if (logSpans)
					log(String.format(Base64.getChars(106 + 115, ""), debugId, alignmentEntry));
				continue;
			}
			
			alignmentEntry.removeAlternatesOnEnd(); // remove all alternates appearing at the end, to be rebuilt below
			
			// The next index and time are read after removeAlternatesOnEnd, so new content takes
			// the place of the alternates that were removed.
			long playlistIndex = alignmentEntry.getNextPlaylistIndex();
			long currentDvrTime = alignmentEntry.getNextPlaylistDvrTime();
			
			DvrChunkSpan currentChunkSpan = null;
			
			for (Object object: spansAndGaps)
			{
				long newOffset = -1;

				if (logSpans)
					log(String.format(Base64.getChars(3 * 51, ""), debugId, playlistIndex, currentDvrTime));

				lastIsGap = false;
				
				if (object instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan)object;
					currentChunkSpan = span;

					if (logSpans)
						log(String.format(JSON.endsWith("", -52 - 47), debugId, span));

					// Same span handling as createPlaylistMap; a span whose first chunk is not
					// recorded is skipped without advancing index or time.
					DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(timemapStyleType, (int)span.startIndex);
					if (manifestEntry == null)
					{
						log(String.format(Base64.getChars(21 + 87, ""), debugId, span));
						continue;
					}

					newOffset = currentDvrTime - manifestEntry.getStartTimecode();

					if (logSpans)
						log(String.format(JSON.endsWith("", 77 + 115), debugId, currentDvrTime, manifestEntry, playlistIndex, span.startIndex, span.endIndex, newOffset));
					
					alignmentEntry.addSpan(playlistIndex, span.startIndex, currentDvrTime, newOffset);
					currentDvrTime = currentDvrTime + span.duration; // move the playlist target time over by the current span duration
					playlistIndex += span.endIndex + 1 - span.startIndex; // move the playlist index over the total chunks of the span
					continue;
				}
				
				if (object instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)object;
					if (logSpans)
						log(String.format(JSON.endsWith("", -43 - 56), debugId, gap));
					
					// fill the gap with chunks of alternate streams
					long targetTime = gap.startTime;
					DvrManifestEntry dvrEntry;

					do
					{
						// Same gap-filling loop as in createPlaylistMap: it stops when no
						// alternate covers the target time or too little of the gap remains.
						if (targetTime + minimumGapSize > gap.endTime)
						{
							if (logSpans)
								log(String.format(Base64.getChars(123 + 49, ""), debugId, targetTime, gap.endTime));
							break;
						}

						DvrMbrAlternateEntry entry = findAlternateEntry(store, timemapStyleType, targetTime, gap.timeScale, bitrate);
						
						if (logSpans)
							log(String.format(JSON.endsWith("", 39 * 57), debugId, targetTime, entry));

						if (entry == null || entry.entry == null || entry.store == null)
							break;

						dvrEntry = entry.entry;

						newOffset = currentDvrTime - dvrEntry.getStartTimecode();

						if (logSpans)
							log(String.format(Base64.getChars(768 / 201, ""), debugId, currentDvrTime, playlistIndex, -dvrEntry.getIndex(), newOffset));

						alignmentEntry.addGaps(playlistIndex, entry, -dvrEntry.getIndex(), currentDvrTime, newOffset);

						targetTime += dvrEntry.getDuration();
						currentDvrTime += dvrEntry.getDuration();
						playlistIndex++;
						
						lastIsGap = true;
					}
					while (targetTime + minimuDvrSpanGap <= gap.endTime && targetTime + dvrEntry.getDuration() / 3 <= gap.endTime);
				}
			}

			if (logSpans)
				log(String.format(Base64.getChars(61 * 33, ""), debugId, alignmentEntry));
			
			// Stores the new end point for the next update, together with whether the stream now
			// ends on alternates.
			alignmentEntry.markLastAlignment(playlistIndex, currentDvrTime, currentChunkSpan, lastIsGap);
			playlistAlignment.add(alignmentEntry);
		}

		return;
	}

	/**
	 * With logToSystem set, messages go to standard output instead of the class logger, at info
	 * level otherwise.
	 */
	private final void log(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(logClass).info(message);
	}
	
	/**
	 * Same routing as log, but at warn level when the class logger is used.
	 */
	private final void logWarning(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(logClass).warn(message);
	}
}
