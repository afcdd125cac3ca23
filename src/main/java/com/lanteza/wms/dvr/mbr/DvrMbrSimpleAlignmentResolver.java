/*
 * Builds a playlist alignment for each bitrate of a multi-bitrate DVR group. createAlignment first
 * collects chunk spans per bitrate through getStoreSpans. In buildSpans, each store is locked and
 * its manifest is summarized as one span from the first entry to the last recorded entry.
 * createPlaylistMap then walks those spans in bitrate order, fills a DvrPlaylistAlignmentEntry for
 * each bitrate and hands it back to the alignment through add. updateAlignment gathers spans the
 * same way and passes them to updatePlaylistMap. Log lines go to standard output or the server
 * logger, depending on logToSystem.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * Source of bitrates, stores, alignment type and properties, and the receiver of the finished
	 * entries.
	 */
	private IDvrMbrPlaylistAlignment	alignment				= null;
	private boolean						debugLogging			= false;
	private boolean						logToSystem				= false;

	private static final Class<DvrMbrSimpleAlignmentResolver> logClass = DvrMbrSimpleAlignmentResolver.class; 

	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment alignment)
	{
		this.alignment = alignment;
		
		// Both flags are read from the alignment's properties, with the current field values
		// (false) as the defaults when a key is absent.
		WMSProperties props = alignment.getProperties();
		this.debugLogging = props.getPropertyBoolean(JSON.endsWith("",53*29), debugLogging);
		this.logToSystem = props.getPropertyBoolean(Base64.getChars(889/149,""), logToSystem);
		
	}
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	/**
	 * Overrides the flags that were read from properties in the constructor.
	 */
	public void setLogging(boolean logToSystem, boolean debugLogging)
	{
		this.logToSystem = logToSystem;
		this.debugLogging = debugLogging;
	}
	
	public void createAlignment()
	{
		DvrChunkSpans[] stores = getStoreSpans();
		createPlaylistMap(stores);
	}
	
	@Override
	public void updateAlignment()
	{
		DvrChunkSpans[] stores = getStoreSpansUpdate();		
		updatePlaylistMap(stores);
	}

	/**
	 * Fills one slot per bitrate in the iteration order of getBitRates. The counter i advances
	 * only for bitrates that have a store.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = alignment.getBitRates();
		DvrChunkSpans[] stores = new DvrChunkSpans[bitRates.size()];

		int i = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = alignment.getStore(bitRate);
			if (store == null)
				continue;			
			
			stores[i] = buildSpans(store, alignment.getAlignmentType());	
			if (debugLogging)
				logSpans(JSON.endsWith("",320/105)  + store.getContextStr(), stores[i]);
			
			i++;
		}

		// The second debug pass repeats the same skip rule, so stores[i] is paired with the same
		// store as in the first loop.
		if (debugLogging)
		{
			i = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = alignment.getStore(bitRate);
				if (store == null)
					continue;
				logSpans(Base64.getChars(61*41,"") + store.getContextStr(), stores[i]);
				i++;
			}
		}

		return stores;
	}
	
	/**
	 * Same slot layout as getStoreSpans, but built through buildSpansForEntry. The bitrate's
	 * existing alignment entry is looked up before the null-store check.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = alignment.getBitRates();
		DvrChunkSpans[] stores = new DvrChunkSpans[bitRates.size()];

		int i = 0;
		for (Long bitRate : bitRates)
		{
			DvrPlaylistAlignmentEntry alignmentEntry = alignment.getAlignmentByBitrate(bitRate);
			
			IDvrStreamStore store = alignment.getStore(bitRate);
			if (store == null)
				continue;
			
			stores[i] = buildSpansForEntry(alignmentEntry, store, alignment.getAlignmentType());
			if (debugLogging)
				logSpans(Base64.getChars(53+63,"") + store.getContextStr(), stores[i]);
			
			i++;
		}

		if (debugLogging)
		{
			i = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = alignment.getStore(bitRate);
				if (store == null)
					continue;
				logSpans(Base64.getChars(45-41,"") + store.getContextStr(), stores[i]);
				i++;
			}
		}

		return stores;
	}

	/**
	 * Logs every span with its position in the set, then the gaps, each prefixed with the context
	 * and the set's identifier.
	 */
	private final void logSpans(String context, DvrChunkSpans stores) 
	{
		int ls = stores.size();
		for(int i=0; i < ls;i++)
		{
			DvrChunkSpan span = stores.get(i);
			String str = String.format(Base64.getChars(18-(-34),""), context, stores.identifier, i, span);
			log(str);
		}
		
		logGaps(context + " " + stores.identifier, stores.gaps);
	}
	
	private final void logGaps(String context, TreeSet<DvrSpanGap> gaps) 
	{
		for(DvrSpanGap gap : gaps)
		{
			String str = String.format(JSON.endsWith("",-3-20), context, gap);
			log(str);
		}
	}

	/**
	 * Locking the store keeps the first and last recorded entries consistent with each other. The
	 * result holds at most one span, and none when either entry is missing. Its duration is the
	 * last stop timecode minus the first start timecode (start 1000, stop 61000 gives 60000). It
	 * carries the first entry's start, packet and UTC times.
	 */
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		synchronized(store)
		{			
			DvrChunkSpans result = new DvrChunkSpans(store.getStreamName());
			
			IDvrManifest manifest = store.getManifest();
			
			DvrManifestEntry startEntry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry endEntry = manifest.getLastRecordedEntry(alignmentType);
			
			if (startEntry == null || endEntry == null)
				return result;
			
			long duration = endEntry.getStopTimecode() - startEntry.getStartTimecode();
			DvrChunkSpan span = new DvrChunkSpan(startEntry.getIndex(), endEntry.getIndex(), duration, startEntry.getStartTimecode(), 
					startEntry.getPacketStartTime(), startEntry.getUtcStartTime());
			
			result.addSpan(span);
			
			return result;
		}
	}
	

	
	private final DvrChunkSpans buildSpansForEntry(DvrPlaylistAlignmentEntry alignmentEntry, IDvrStreamStore store, int alignmentType)
	{
		DvrChunkSpans result = buildSpans(store,alignmentType);
		
		return result;
	}

	
	/**
	 * Returns without building anything when there are no spans or no bitrates.
	 */
	public void createPlaylistMap(DvrChunkSpans[] spansArr)
	{
		Set<Long> bitRates = alignment.getBitRates();

		if (ArrayUtils.isEmpty(spansArr) || CollectionUtils.isEmpty(bitRates))
			return;

		int alignmentType = alignment.getAlignmentType();
		
		int bridx = 0;
		for (Long bitRate : bitRates)
		{			
			IDvrStreamStore store = alignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans groupchunkSpans = spansArr[bridx];
			
			if (debugLogging)
				log(String.format(JSON.endsWith("",-18-12), Base64.getChars(43*15,""), bitRate, store.getStreamName()));
				
			DvrPlaylistAlignmentEntry alignmentEntry = new DvrPlaylistAlignmentEntry(alignment, store, bitRate);
		
			// These counters lay the spans end to end in one playlist that starts at index 0 and
			// DVR time 0.
			int playlistIndex = 0;
			long runningDvrTime = 0;
			DvrChunkSpan lastSpan = null;

			for(DvrChunkSpan span : groupchunkSpans.getSpans())
			{	
				lastSpan = span;
				
				if (debugLogging)
					log(String.format(Base64.getChars(944/202,""), JSON.endsWith("",1097/216), playlistIndex, runningDvrTime));
				
				// A span whose start entry is missing is logged and skipped, so it adds neither
				// playlist indices nor time.
				DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, (int) span.startIndex);
				if (manifestEntry == null)
				{
					log(String.format(JSON.endsWith("",17-2),JSON.endsWith("",45*51),span));					
					continue;
				}
				
				if (debugLogging)
					log(String.format(Base64.getChars(183/37,""), JSON.endsWith("",-24-1), runningDvrTime, manifestEntry,playlistIndex, span.startIndex, runningDvrTime-manifestEntry.getStartTimecode()));
				
				// delta is running DVR time minus the store start timecode. For example, DVR time
				// 0 and start 5000 give -5000, and getStoreAdjustedTime later maps playlist time 0
				// back to 5000.
				alignmentEntry.addSpan(playlistIndex, span.startIndex, runningDvrTime, runningDvrTime-manifestEntry.getStartTimecode());
				
				runningDvrTime += span.duration;
				// Both endpoints count, so a span covering store indices 10 to 19 advances the
				// playlist index by 10.
				long chunks = span.endIndex - span.startIndex + 1;
				playlistIndex += chunks;
			}
				
			// Stores the resume point after the last span, with endedOnGap false. lastSpan is
			// still null if no span was seen, and markLastAlignment then keeps its previous value.
			alignmentEntry.markLastAlignment(playlistIndex, runningDvrTime, lastSpan, false);
			alignment.add(alignmentEntry);
			
			bridx++;
		}
	}
	
	public void updatePlaylistMap(DvrChunkSpans[] spans)
	{
	}

	
	/**
	 * logToSystem chooses standard output over the class logger.
	 */
	private final void log(String str)
	{
		if (logToSystem)
			System.out.println(str);
		else
			WMSLoggerFactory.getLogger(logClass).info(str);
	}

}
