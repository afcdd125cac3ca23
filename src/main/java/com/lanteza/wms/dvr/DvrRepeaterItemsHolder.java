/*
 * Keeps repeater holders keyed by their sequence in sorted order, along with a map from chunk
 * index to the repeater sequence last recorded at that chunk. addItem fills both maps, purgeItems
 * drops items up to the last chunk before the current one, and getRepeaterItems copies out items
 * from a given sequence on. All of these, plus sequence allocation, run under one private lock.
 * The static helpers find the lowest audio or video index in a chunk.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrRepeaterItemsHolder
{
	private static final Class<DvrRepeaterItemsHolder> logClass = DvrRepeaterItemsHolder.class;

	/**
	 * Counter used only by getNextRepeaterSequence; addItem keys items by the holder's own
	 * sequence instead.
	 */
	public long repeaterSeq = 0;
	public TreeMap<Long, DvrRepeaterHolder> repeaterItems = new TreeMap<Long, DvrRepeaterHolder>();
	public TreeMap<Long, Long> chunkToRepeaterMap = new TreeMap<Long, Long>();

	// used as a lock during repeated updates
	private Object lock = new Object();

	private String loggingContext = "";
	private boolean debug = false;
	private boolean logToSysout = false;

	public long getRepeaterLastSequence()
	{
		long lastSequence = -1;

		synchronized (lock)
		{
			if (!repeaterItems.isEmpty())
			{
				Long value = repeaterItems.lastKey();
				lastSequence = (value == null ? -1 : value);
			}
		}

		return lastSequence;

	}

	public void addItem(long lastChunk, DvrRepeaterHolder holder)
	{
		synchronized (lock)
		{
			long repeaterSeq = holder.getSequence();

			repeaterItems.put(repeaterSeq, holder);

			// A negative chunk stores the item without a mapping, so it is removed only when a
			// later mapped chunk's purge covers its sequence.
			if (lastChunk >= 0)
			{
				chunkToRepeaterMap.put(lastChunk, repeaterSeq);
			}
		}
	}

	public void purgeItems(long currentChunk)
	{
		if (currentChunk < 0)
			return;

		synchronized (lock)
		{
			TreeMap<Long, Long> subSet = TreeMapUtils.subMapCopy(chunkToRepeaterMap, 0L, true, currentChunk, false);

			if (subSet.isEmpty())
			{
				return;
			}

			Long endPurge = subSet.lastKey();
			Long endRepeaterSeq = chunkToRepeaterMap.get(endPurge);

			Set<Long> repeaterKeysToRemove = TreeMapUtils.subMapCopy(repeaterItems, 0L, true, endRepeaterSeq, true).keySet();
			for (Long repeaterKeyToRemove : repeaterKeysToRemove)
			{
				repeaterItems.remove(repeaterKeyToRemove);
			}

			Set<Long> entriesToRemove = subSet.keySet();
			for (Long removeChunk : entriesToRemove)
			{
				chunkToRepeaterMap.remove(removeChunk);
			}
		}
	}

	public void getRepeaterItems(List<DvrRepeaterHolder> destinationList, long lastSequenceSentId)
	{
		synchronized (lock)
		{
			if (lastSequenceSentId < 0)
			{
				if(debug)
				{
					for(DvrRepeaterHolder r : repeaterItems.values())
					{
						log(String.format(Base64.getChars(103 + 37, ""), loggingContext, r));
					}
				}
				
				destinationList.addAll(repeaterItems.values());
			}
			else
			{
				if (repeaterItems.size() > 0)
				{
					SortedMap<Long, DvrRepeaterHolder> newItems = repeaterItems.tailMap(lastSequenceSentId);
					Set<Long> keys = newItems.keySet();
					for (Long key : keys)
					{
						DvrRepeaterHolder r = repeaterItems.get(key);

						if(debug)
						{
							log(String.format(Base64.getChars(55 * 15, ""), loggingContext, key, r));
						}
						
						destinationList.add(r);
					}
				}
			}
		}

	}

	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void setLogToSysout(boolean logToSysout)
	{
		this.logToSysout = logToSysout;
	}

	public long getNextRepeaterSequence()
	{
		long sequence = 0;
		
		synchronized(lock)
		{
			sequence = repeaterSeq;
			repeaterSeq++;
		}		
		
		return sequence;
	}

	public static long getLowestAVIndex(DvrManifestEntryRangeGroup chunk)
	{
		if (chunk == null || chunk.isEmpty())
			return -1;

		long lowest = Long.MAX_VALUE;

		for (DvrManifestEntryRange range : chunk.ranges)
		{
			// only audio (8) and video (9) ranges count
			if(range.getType() == 8 || range.getType() == 9)
			{
				lowest = Math.min(lowest, range.getStartIndex());				
			}
		}

		if (lowest == Long.MAX_VALUE)
				return -1;
		
		return lowest;
	}

	public static long getLowestAVIndex(List<DvrManifestEntry> chunk)
	{
		if (chunk == null || chunk.isEmpty())
			return -1;

		long lowest = Long.MAX_VALUE;

		for (DvrManifestEntry e : chunk)
		{
			if (e == null)
				continue;

			// only audio (8) and video (9) entries count
			if(e.getType() == 8 || e.getType() == 9)
			{
				lowest = Math.min(lowest, e.index);
			}
		}

		if (lowest == Long.MAX_VALUE)
				return -1;
		
		return lowest;
	}

	private final void log(String line)
	{
		if (logToSysout)
			System.out.println(line);
		else
			WMSLoggerFactory.getLogger(logClass).info(line);
	}
}
