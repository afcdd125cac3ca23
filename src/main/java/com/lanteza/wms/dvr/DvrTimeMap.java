/*
 * Converts timecodes between three scales (DVR time, packet time and UTC) using the time-map
 * entries recorded in the inherited channel manifest. Each conversion first finds the
 * TimeMapRecord whose span covers the input. It then adds the input's offset from that record's
 * start on one scale to the record's start on the other scale, and returns -1 when no record
 * matches. The list getters and the lookups read the manifest's recorded entries and keep only
 * DvrManifestTimeMapEntry instances. The list getters hold this object's monitor while copying,
 * and they log any exception and return what was gathered so far.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap
{
	@SuppressWarnings("unused")
	private final static Class<DvrTimeMap> logClass = DvrTimeMap.class;
	
	public DvrTimeMap()
	{
		super(998, false, 1, 0);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrTimeMap#getTimeMap()
	 */
	@Override
	public List<TimeMapRecord> getTimeMap()
	{
		// A new list is built on each call, so callers get an empty list when the manifest holds
		// no time-map entries or when the first read throws.
		List<TimeMapRecord> timeMap = new ArrayList<TimeMapRecord>();
		synchronized(this)
		{
			try
			{
				// Entries come out in the iteration order of the recorded index map's values, and
				// other manifest entry kinds are skipped.
				for (DvrManifestEntry indexEntry : getRecordedIndexMap().values())
				{
					if (indexEntry instanceof DvrManifestTimeMapEntry)
					{
						DvrManifestTimeMapEntry tmi=(DvrManifestTimeMapEntry)indexEntry;
						timeMap.add(tmi.getTimeMapping());
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(41 * 21, ""), Base64.getChars(41 * 55, ""), contextStr,type),e);
			}
		}
		return timeMap;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrTimeMap#getTimeMapEntries()
	 */
	@Override
	public List<DvrManifestTimeMapEntry> getTimeMapEntries()
	{
		List<DvrManifestTimeMapEntry> timeMap = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized(this)
		{
			try
			{
				for (DvrManifestEntry indexEntry : getRecordedIndexMap().values())
				{
					if (indexEntry instanceof DvrManifestTimeMapEntry)
					{
						DvrManifestTimeMapEntry tmi=(DvrManifestTimeMapEntry)indexEntry;
						timeMap.add(tmi);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(18 + 73, ""), JSON.endsWith("", 625 / 167), contextStr),e);
			}
		}
		return timeMap;
	}	

	/**
	 * Same filtering as the no-argument form, but only over the entries that
	 * getRecordedTimeMapTail returns for startTC.
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startTC)
	{
		List<DvrManifestTimeMapEntry> timeMap = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized(this)
		{
			try
			{
				for (DvrManifestEntry indexEntry : getRecordedTimeMapTail(startTC, true).values())
				{
					if (indexEntry instanceof DvrManifestTimeMapEntry)
					{
						DvrManifestTimeMapEntry tmi=(DvrManifestTimeMapEntry)indexEntry;
						timeMap.add(tmi);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(75 + 76, ""), Base64.getChars(1045 / 188, ""), contextStr,type,startTC,e.getMessage()),e);
			}
		}
		return timeMap;
	}	

	/**
	 * Same filtering again, over the entries that getRecordedTimeSubMap returns between startTC
	 * and endTC.
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startTC, long endTC)
	{
		List<DvrManifestTimeMapEntry> timeMap = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized(this)
		{
			try
			{
				for (DvrManifestEntry indexEntry : getRecordedTimeSubMap(startTC, true, endTC, false).values())
				{
					if (indexEntry instanceof DvrManifestTimeMapEntry)
					{
						DvrManifestTimeMapEntry tmi=(DvrManifestTimeMapEntry)indexEntry;
						timeMap.add(tmi);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 9 * 5), JSON.endsWith("", 23 + 74), contextStr,type,startTC,endTC,e.getMessage()),e);
			}
		}
		return timeMap;
	}
	
	/**
	 * Snaps the input into recorded coverage with mapUTCToClosestUTC, then shifts the dvrTime of
	 * the record at or before that value. Example: a record with utc 1000 and dvr 50, and a
	 * snapped value of 1300, give 50 + 300 = 350. With no time-map entries the snapped value
	 * equals the input, no record is found and -1 is returned.
	 */
	@Override
	public long utcToDvr(long utcDate)
	{
		long dvrTimecode = -1;
		
		long closestUTC = mapUTCToClosestUTC(utcDate);
		TimeMapRecord timecodes = getTimeMappingByUtc(closestUTC);
		if (timecodes != null)
		{
			// get offset from closest utc and use that to compute an adjusted dvr timecode
			long offset = closestUTC - timecodes.utcTimecode;
			dvrTimecode = timecodes.dvrTime + offset;
		}
		
		return dvrTimecode;
	}
	
	/*
	 * Get the UTC near the requested UTC date found in the timemap.
	 */
	public long mapUTCToClosestUTC(long utcDate)
	{
		// Each record is treated as a chunk that starts at its UTC and lasts as long as the DVR
		// gap to the next record. An input inside a chunk is kept, an input before the first
		// record snaps to that record's start, and an input in a gap snaps to the nearer edge. An
		// input past the last record's start is returned unchanged because the loop ends without a
		// break.
		TimeMapRecord prevUTCEntry = null;
		long closestUTC = utcDate;
		
		List<DvrManifestEntry> indexEntries = getRecordedEntries();
		for (DvrManifestEntry indexEntry : indexEntries)
		{
			if (indexEntry instanceof DvrManifestTimeMapEntry)
			{
				DvrManifestTimeMapEntry utcEntry = (DvrManifestTimeMapEntry) indexEntry;
				TimeMapRecord utcTimecode = utcEntry.getTimeMapping();
				
				if (prevUTCEntry == null)
				{
					// utc date is at or before the first entry
					if (utcDate <= utcTimecode.getUtcTimecode())
					{
						closestUTC = utcTimecode.getUtcTimecode();
						break;
					}
				}
				else
				{
					long prevStartUTC = prevUTCEntry.utcTimecode;
					// The chunk end assumes UTC advances at the DVR rate. For example, a previous
					// utc of 1000 with dvr 0, followed by a next dvr of 500, gives an end of 1500.
					long prevEndUTC = prevStartUTC + (utcTimecode.getDvrTime() - prevUTCEntry.getDvrTime());
					if (utcDate >= prevStartUTC && utcDate <= prevEndUTC)
					{
						closestUTC = utcDate;
						break;
					}
					
					// Gap example: a chunk ends at 1500 and the next starts at 2000. Input 1700
					// gives 200 < 300 and snaps to 1500, while input 1750 ties at 250 and goes to
					// 2000.
					if (utcDate <= utcTimecode.getUtcTimecode())
					{
						// utcDate is between chunks
						if ((utcDate - prevEndUTC) < (utcTimecode.getUtcTimecode() - utcDate))
							closestUTC = prevEndUTC;
						else
							closestUTC = utcTimecode.getUtcTimecode();
						
						break;
					}
				}
	
				// Only time-map entries advance the previous record, so other entry kinds between
				// them do not split a chunk.
				prevUTCEntry = utcTimecode;
			}
		}
		
		return closestUTC;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrTimeMap#toDvr(long, com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale)
	 */
	@Override
	public long toDvr(long mezzaineTc, IDvrConstants.DvrTimeScale mezzanineTimeScale)
	{
		// DVR_TIME and any unhandled scale pass the input through unchanged. UTC and packet-time
		// inputs can come back as -1.
		long recordingTs = mezzaineTc;
		
		if (mezzanineTimeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			recordingTs = utcToDvr(mezzaineTc);
		}
		else if (mezzanineTimeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			recordingTs = ptToDvr(mezzaineTc);
		}
		return recordingTs;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrTimeMap#ptToDvr(long)
	 */
	@Override
	public long ptToDvr(long packetTimecode)
	{
		// Uses the same offset arithmetic as utcToDvr but without snapping, so a packet time in a
		// gap or before the first record gives -1.
		long dvrTimecode = -1;
		TimeMapRecord timecodes = getTimeMappingByPacketTime(packetTimecode);
		if (timecodes != null)
		{
			long offset = packetTimecode - timecodes.packetTimecode;
			dvrTimecode = timecodes.dvrTime + offset;
		}
			
		return dvrTimecode;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrTimeMap#dvrToUtc(long)
	 */
	@Override
	public long dvrToUtc(long dvrTimecode)
	{
		// Shifts the UTC of the entry from getRecordedEntryStartingBeforeTime by the same
		// distance. Example: a record with dvr 50 and utc 1000, and an input of 80, give 1030.
		long utcDate = -1;
		TimeMapRecord timecodes = getTimeMappingByDvrTime(dvrTimecode);
		if (timecodes != null)
		{
			long offset = dvrTimecode - timecodes.dvrTime;
			utcDate = timecodes.utcTimecode + offset;
		}
		return utcDate;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrTimeMap#containsTime(long, com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale)
	 */
	@Override
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale scale)
	{
		// For UTC, any record starting at or before the time counts, so times after the last
		// record also report true. An unhandled scale gives false.
		return getTimeMapping(time, scale) != null;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrTimeMap#dvrToPt(long)
	 */
	@Override
	public long dvrToPt(long dvrTimecode)
	{
		long packetTimecode = -1;
		TimeMapRecord timecodes = getTimeMappingByDvrTime(dvrTimecode);
		if (timecodes != null)
		{
			long offset = dvrTimecode - timecodes.dvrTime;
			packetTimecode = timecodes.packetTimecode + offset;
		}
			
		return packetTimecode;
	}
	
	/**
	 * getTimeMappingByDvrTime
	 * 
	 * @param time long
	 * @return TimeMapRecord
	 */
	protected TimeMapRecord getTimeMappingByDvrTime(long time)
	{
		DvrManifestTimeMapEntry indexEntry = (DvrManifestTimeMapEntry)getRecordedEntryStartingBeforeTime(time, true);
		// null here means the manifest returned no entry for this time.
		if (indexEntry == null)
			return null;
		
		return indexEntry.getTimeMapping();
	}
	
	/**
	 * Dispatches on scale. Any scale other than the three handled here yields null.
	 */
	protected TimeMapRecord getTimeMapping(long time, IDvrConstants.DvrTimeScale scale)
	{
		if (scale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return getTimeMappingByDvrTime(time);
		if (scale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return getTimeMappingByPacketTime(time);
		if (scale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return getTimeMappingByUtc(time);
		
		return null;
	}
	
	/**
	 * Scans newest first. The latest record matches any packet time at or after its start, and
	 * each earlier record matches up to its start plus the DVR length to the next record. Example:
	 * records (packet 100, dvr 0) and (packet 900, dvr 400). Input 950 hits the latest, 300 hits
	 * the first (span 100..500), and 700 returns null.
	 */
	protected TimeMapRecord getTimeMappingByPacketTime(long packetTimecode)
	{
		TimeMapRecord prevPacketEntry = null;
		TimeMapRecord candidatePacketEntry = null;
		
		List<DvrManifestEntry> indexEntries = getRecordedEntries();
		// Reverses the list returned by getRecordedEntries in place, so the loop starts from the
		// newest entry.
		Collections.reverse(indexEntries);
		for (DvrManifestEntry indexEntry : indexEntries)
		{
			if (indexEntry instanceof DvrManifestTimeMapEntry)
			{
				DvrManifestTimeMapEntry packetEntry = (DvrManifestTimeMapEntry) indexEntry;
				TimeMapRecord packetTimecodes = packetEntry.getTimeMapping();
				
				if (prevPacketEntry == null)
				{
					if (packetTimecodes.getPacketTimecode() <= packetTimecode)
					{
						candidatePacketEntry = packetTimecodes;
						break;
					}
				}
				else
				{
					long offset = prevPacketEntry.getDvrTime() - packetTimecodes.getDvrTime();
					long prevPacketTimecode = packetTimecodes.getPacketTimecode();
	
					if (packetTimecode >= prevPacketTimecode && packetTimecode <= (prevPacketTimecode+offset))
					{
						candidatePacketEntry = packetTimecodes;
						break;
					}
				}
				
				prevPacketEntry = packetTimecodes;
			}
		}
		
		return candidatePacketEntry;
	}	

	/**
	 * Returns the last time-map record whose UTC is at or before the input, stopping at the first
	 * later one, which assumes entries run in ascending UTC order. Returns null when the input
	 * precedes every record or there are no records.
	 */
	protected TimeMapRecord getTimeMappingByUtc(long utcTimecode)
	{
		TimeMapRecord timecodes = null;
		TimeMapRecord prevEntry = null;
		
		List<DvrManifestEntry> indexEntries = getRecordedEntries();
		for (DvrManifestEntry indexEntry : indexEntries)
		{
			if (indexEntry instanceof DvrManifestTimeMapEntry)
			{
				DvrManifestTimeMapEntry timecodeEntry = (DvrManifestTimeMapEntry) indexEntry;
				TimeMapRecord timecodeMap = timecodeEntry.getTimeMapping();
				
				if (utcTimecode < timecodeMap.getUtcTimecode())
					break;
				
				prevEntry = timecodeMap;
			}
		}
		
		timecodes = prevEntry;
		return timecodes;
	}	
	
}
