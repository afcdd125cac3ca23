/*
 * Maps a frame index or time on one bitrate's DVR recording onto a backing position in an aligned
 * multi-bitrate set, and falls back to neighbouring bitrates when the requested stream cannot
 * serve it. The constructor pairs each bitrate with its store, registers as a recording listener
 * on every store and reads gap and debug settings from the DVR properties. Entries arrive through
 * add, and subclasses supply recalculateAlignment. Both lookups first check whether the alignment
 * is stale, resolve through the stream's own DvrPlaylistAlignmentEntry and confirm the store's
 * manifest really holds the result. Otherwise they search the other bitrates, nearest first. The
 * entry maps are guarded by the object's monitor, while the staleness checks work on array
 * snapshots taken under it.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> LOG_CLASS = DvrMbrPlaylistAlignmentBase.class;
	
	/**
	 * Gap size used when the time scale is packet time; the default of 100 can be replaced by a
	 * DVR property in the constructor, and getMinimumGapSize picks between this and the UTC value.
	 */
	protected int minimumPacketTimeGapSize = 100;
	/**
	 * Gap size used when the time scale is UTC time, default 750, also overridable by a DVR
	 * property.
	 */
	protected int minimumUtcTimeGapSize = 750;

	/**
	 * Stream name to DvrPlaylistAlignmentEntry mapping, hashed for speed of retrieval.
	 * This object is synchronized across all relevant methods through the class itself.
	 */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();

	/**
	 * Internal bitrate (from the streamMap DvrPlaylistAlignmentEntry objects) to DvrPlaylistAlignmentEntry mapping, 
	 * sorted by bitrate precedence so as to facilitate quicker seeking and grouping of related objects.
	 * This object is synchronized across all relevant methods through the class itself.
	 */
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();

	/**
	 * The IDvrStreamStore objects keyed by bitrate.
	 * This object is synchronized across all relevant methods through the class itself.
	 */
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
	
	/**
	 * Stores the type of alignment that is performed for table lookups and updating stored
	 * alignment values.
	 */
	protected int alignmentType = 9;

	/**
	 * Decides which gap size applies; it is set once in the constructor, either forced to UTC by a
	 * property or chosen by DvrMbrUtils.chooseAlignmentTimeScale, and can be replaced through
	 * setTimeScale.
	 */
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	
	/**
	 * Group identifier computed by DvrMbrAlignmentManager from the stores in ascending bitrate
	 * order; debugId is its short form used in debug output.
	 */
	protected String id;
	
	protected String debugId;
	
	/**
	 * Enables verbose logging, including a dump of every entry and its store manifest on each
	 * lookup.
	 */
	protected boolean doDebug = false;
	
	/**
	 * Logs only the final resolved entry of each lookup; its default is doDebug read before
	 * doDebug is loaded, so without its own property it starts false.
	 */
	protected boolean doAlignmentResolutionDebug = false;

	/**
	 * Filled from the application's DVR properties in the constructor; getProperties returns this
	 * same instance.
	 */
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Initializes the MBR DVR playlist alignment object, performing the setup of
	 * all internal map structures and collecting the required bitrate +  DVR-enabled
	 * IDvrStreamStore objects for playlist alignment.
	 * 
	 * @param bitRates The list of bitrates that should be aligned
	 * @param stores The list of IDvrStreamStore objects that should be aligned
	 */
	public DvrMbrPlaylistAlignmentBase(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		// The two lists are parallel: the n-th bitrate is paired with the n-th store, so stores
		// must have at least as many elements as bitRates or get throws, and a repeated bitrate
		// keeps only the last store paired with it.
		int _storeIndex = 0;
		for (Long bitRate: bitRates)
		{
			this.orderedStores.put(bitRate, stores.get(_storeIndex++));
		}
		
		// Both identifiers are derived from the stores in ascending bitrate order, since
		// orderedStores is a TreeMap.
		this.id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());
		this.debugId = DvrMbrAlignmentManager.getInstance().determineShortId(orderedStores.values());

		// Registering with every store's DVR manager is what routes timeReset back into
		// recalculateHighwater.
		for (IDvrStreamStore store: stores)
		{
			store.getDvrManager().addDvrRecordingListener(this);
		}
		
		IApplicationInstance appInstance = null;
		
		// Properties come from the first store that reports an application instance; a single
		// store without video switches the alignment type to 8 for every manifest lookup.
		for (IDvrStreamStore store: stores)
		{
			if (appInstance == null)
			{
				appInstance = store.getAppInstance();
			}
			if (!store.hasVideo())
			{
				this.alignmentType = 8;
			}
		}
		
		// Without an application instance the properties stay empty and every setting below keeps
		// its default.
		if (appInstance != null)
		{
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			this.properties.putAll(dvrProperties);
		}
		// Each setting passes the current field value as its default, so a missing property leaves
		// the initial value in place.
		this.minimumPacketTimeGapSize = properties.getPropertyInt(Base64.getChars(-72 + 109, ""), this.minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize = properties.getPropertyInt(Base64.getChars(47 - 54, ""), this.minimumUtcTimeGapSize);
		this.doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.getChars(55 - 40, ""), this.doDebug);
		this.doDebug = properties.getPropertyBoolean(Base64.getChars(41 * 39, ""), this.doDebug);
		
		// Forcing UTC skips the automatic choice among the stores.
		boolean forceUTCTime = properties.getPropertyBoolean(Base64.getChars(35 + 106, ""), false);
		if (forceUTCTime)
		{
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
		}
	}

	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	/**
	 * Keeps both maps in step; a second entry with an existing bitrate replaces the first in
	 * sortedMap, but both stream names stay in streamMap, so size and the bitrate-ordered searches
	 * can then disagree.
	 */
	@Override
	public synchronized void add(DvrPlaylistAlignmentEntry entry)
	{
		this.streamMap.put(entry.getStreamName(), entry);
		this.sortedMap.put(entry.getBitRate(), entry);
	}
	
	@Override
	public synchronized DvrPlaylistAlignmentEntry get(String streamName)
	{
		return this.streamMap.get(streamName);
	}
	
	@Override
	public synchronized int size()
	{
		return this.streamMap.size();
	}
	
	/**
	 * Walks sortedMap in ascending bitrate order and collects entries until the store's stream
	 * name appears, giving the lower bitrates lowest first; if the stream is not registered, every
	 * entry is returned.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> pastEntries = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry entry : this.sortedMap.values())
		{
			if (!entry.getStreamName().equals(store.getStreamName()))
			{
				pastEntries.add(entry);
			}
			else
			{
				break;
			}
		}
		return pastEntries;
	}
	
	/**
	 * Entries are collected only after the store's stream name has been seen, giving the higher
	 * bitrates lowest first; an unregistered stream yields an empty list.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		boolean storeReached = false;
		List<DvrPlaylistAlignmentEntry> pastEntries = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry entry : this.sortedMap.values())
		{
			if (entry.getStreamName().equals(store.getStreamName()))
			{
				storeReached = true;
			}
			else if (storeReached)
			{
				pastEntries.add(entry);
			}
		}
		return pastEntries;
	}
	
	/**
	 * Retrieves the appropriate playlist index within the DVR MBR stream based on alignment in
	 * conjunction with store information.
	 *  
	 * @param store The store (stream) to get the playlist index from.
	 * @param index The store-relative frame number within the stream.
	 * @return The appropriate playlist index to reference within the playlist.
	 */
	@Override
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index)
	{
		// The debug dump runs under the monitor so the listed entries form one consistent view;
		// the lookup itself locks separately through get.
		if (this.doDebug)
		{
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.endsWith("", 1506 / 224), store.getStreamName(), index) );
				
				for (DvrPlaylistAlignmentEntry entry : this.sortedMap.values())
				{
					logStoreManifest(entry.getStore());
					WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.endsWith("", 23 * 7)  + entry.toString() );
				}
			}
		}
		// An unregistered stream gives -1 rather than a playlist index.
		DvrPlaylistAlignmentEntry entry = this.get(store.getStreamName());
		return (entry == null ? -1 : entry.getPlaylistIndex(index));
	}
	
	@Override
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index) 
	{
		// backingIndex starts as the requested index with no store, which is what the result
		// carries when the stream has no entry or no bitrate can serve an alternative index.
		IDvrStreamStore backingStore = null;
		long backingIndex = index;
		long backingDelta = 0L;
		if (this.doDebug)
		{
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.endsWith("", 23 * 13), this.debugId, store.getStreamName(), index) );
				
				for (DvrPlaylistAlignmentEntry entry : this.sortedMap.values())
				{
					logStoreManifest(entry.getStore());
					WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.endsWith("", 3 * 41)  + entry.toString() );
				}
			}
		}
		
		// Requests an incremental recalculation first if some stream has recorded past its aligned
		// range without the index, so the mapping below reflects newer data.
		this.recalculateIfIndexMissing(index);
		
		DvrPlaylistAlignmentEntry entry = this.get(store.getStreamName());
		if (entry != null)
		{
			// True when this stream's entry defers the index to another bitrate.
			boolean hasAlternative = entry.hasAlternative(index);
			if (!hasAlternative)
			{
				backingIndex = entry.getStoreIndex(index);
				backingDelta = entry.getStoreDelta(index);
				backingStore = store;
				// A negative store index is returned as is, with the store set and no manifest
				// check.
				if (backingIndex >= 0L)
				{
					// Confirms the mapped frame still exists in the store's manifest for the
					// current alignment type; the long is narrowed to int for the lookup.
					DvrManifestEntry storeEntry = backingStore.getRecordedEntryByIndex(this.alignmentType, (int) backingIndex);
					if (storeEntry == null)
					{
						if (this.doDebug)
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.getChars(121 - 93, ""), index, store.getStreamName(), backingIndex) );
						}

						// A stale mapping forces an incremental recalculation, and this call then
						// searches the other bitrates with the result cleared.
						hasAlternative = true;
						this.recalculateAlignment(false);
						backingStore = null;
						backingIndex = -1L;
						backingDelta = 0;
					}
				}
			}
			if (hasAlternative)
			{
				// look for the index in the other streams, nearest bitrate first
				DvrPlaylistAlignmentEntry closest = this.findEntryByIndex(store, index);
				if (closest != null)
				{
					// The alternative's own store index and delta are used, since each entry maps
					// playlist indexes into its own store.
					backingStore = closest.getStore();
					backingIndex = closest.getStoreIndex(index);
					backingDelta = closest.getStoreDelta(index);
					DvrManifestEntry storeEntry = backingStore.getRecordedEntryByIndex(this.alignmentType, (int) backingIndex);
					
					if (this.doDebug)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.endsWith("", 9 * 63), index, backingStore, backingIndex, backingDelta, storeEntry) );
					}

					// A match whose frame is missing from that store's manifest is reported as
					// unresolved, with a null store and index -1.
					if (storeEntry == null)
					{
						backingStore = null;
						backingIndex = -1L;
						backingDelta = 0L;
					}
				}
				else
				{
					if (this.doDebug)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.endsWith("", 23 - 1), store, index) );
					}
				}
			}
		} 
		
		// Callers recognise an unresolved lookup by the null backing store.
		DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(store, index, backingStore, backingIndex, backingDelta);
		if (this.doAlignmentResolutionDebug || this.doDebug)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.getChars(123 + 26, ""), store.getStreamName(), index, alignedEntry) );
		}
		return alignedEntry;
	}
	
	@Override
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time)
	{
		// backingTime starts as the requested time, so the delta reported at the end is zero
		// unless an entry adjusts it.
		IDvrStreamStore backingStore = null;
		int backingIndex = -1;
		long backingTime = time;
		if (this.doDebug)
		{
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.endsWith("", 29 * 3), store.getStreamName(), time) );
				
				for (DvrPlaylistAlignmentEntry entry : this.sortedMap.values())
				{
					logStoreManifest(entry.getStore());
					WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.getChars(106 / 32, "")  + entry.toString() );
				}
			}
		}
		// Unlike the index path, this runs the full staleness checks, full rebuild first and then
		// drift, before resolving.
		this.recalculateHighwater();
		
		DvrPlaylistAlignmentEntry entry = this.get(store.getStreamName());
		if (entry != null)
		{
			boolean hasAlternative = entry.hasAlternativeByTime(time);
			if (!hasAlternative)
			{
				DvrManifestEntry storeEntry;

				// The entry converts playlist time into this store's time before the manifest
				// lookup.
				backingTime = entry.getStoreAdjustedTime(time);
				storeEntry = store.getRecordedEntryByTime(this.alignmentType, backingTime);
				if (storeEntry == null)
				{
					// fall back to the entry at the closest start time
					long closestStartTime = store.getClosestStartTime(this.alignmentType, backingTime);
					// backingTime keeps the adjusted value even when this fallback finds the
					// entry, so the delta reflects the alignment offset, not the distance to the
					// closest start.
					storeEntry = store.getRecordedEntryByTime(this.alignmentType, closestStartTime);
				}
				if (storeEntry != null)
				{
					backingIndex = storeEntry.getIndex();
					backingStore = store;
				}
				else
				{
					if (this.doDebug)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.getChars(-63 + 65, ""), time, store.getStreamName(), backingTime) );
					}

					// As in the index path, a missing entry triggers an incremental recalculation
					// and a search of the other bitrates.
					hasAlternative = true;
					this.recalculateAlignment(false);
					backingStore = null;
				}
			}
			if (hasAlternative)
			{
				// look for the time in the other streams, nearest bitrate first
				DvrPlaylistAlignmentEntry closest = this.findEntryByTime(store, time);
				if (closest != null)
				{
					// backingTime is recomputed with the alternative's offset and stays set even
					// if its manifest lookup then fails.
					backingTime = closest.getStoreAdjustedTime(time);
					backingStore = closest.getStore();
					DvrManifestEntry storeEntry = backingStore.getRecordedEntryByTime(this.alignmentType, backingTime);
					if (storeEntry == null)
					{
						backingStore = null;
						backingIndex = -1;
					}
					else
					{
						backingIndex = storeEntry.getIndex();
					}
					
					if (this.doDebug)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.endsWith("", 69 + 15), time, backingStore, backingTime, storeEntry) );
					}
				}
				else
				{
					if (this.doDebug)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.getChars(11 * 53, ""), store, time) );
					}
				}
			}
		} 
		
		// The delta is playlist time minus store time: a request at 10000 adjusted to 9960 carries
		// 40.
		DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(store, time, backingStore, backingIndex, time - backingTime);
		if (this.doAlignmentResolutionDebug || this.doDebug)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.getChars(-8 - 52, ""), store.getStreamName(), time, alignedEntry) );
		}
		return alignedEntry;
	}
	
	private final void logStoreManifest(IDvrStreamStore store)
	{
		if (this.doDebug)
		{
			// Both the first and the last recorded entry of this channel must exist, since their
			// indexes are read directly.
			DvrChannelManifest manifest = store.getManifest().getManifestChannel(9);
			DvrManifestEntry firstEntry = manifest.getFirstEntry();
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.getChars(9 * 59, ""), store.getStreamName(), firstEntry.getIndex(), lastEntry.getIndex(), firstEntry, lastEntry));
		}
	}

	private final void recalculateIfIndexMissing(long index)
    {
	    boolean recalculateNeeded = false;
		DvrPlaylistAlignmentEntry[] streams = null;
		boolean fullRebuild = false;
		
		// The snapshot lets the checks below call into the entries without holding the monitor.
		synchronized (this)
		{
			streams = this.sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}
		
		// With one stream or none there is nothing to realign against.
		if (streams.length > 1)
		{
			for (DvrPlaylistAlignmentEntry entry : streams)
			{
				// the index lies beyond this entry's last playlist index
				if (index > entry.getLastPlaylistIndex())
				{
					if (!entry.hasEntry(index))
					{
						// no entry for this index in this stream, alignment must be recalculated
						recalculateNeeded = true;
						break;
					}
				}
			}
		}

		if (recalculateNeeded)
		{
			// fullRebuild is never set in this method, so it only requests an incremental
			// recalculation.
			this.recalculateAlignment(fullRebuild);
		}
    }

	/**
	 * Rebuilds or recalculates the alignment when the current one is no longer valid.
	 */
	@Override
	public void recalculateHighwater()
	{
		// A full rebuild takes precedence; the drift test runs only when no rebuild is needed.
		if (this.needsFullRebuild())
		{
			this.recalculateAlignment(true);
		}
		else if (this.needsRecalculated())
		{
			this.recalculateAlignment(false);
		}
	}
	
	public abstract void recalculateAlignment(boolean fullRebuild);
	
	public boolean needsRecalculated()
	{
		// The two flags accumulate across streams, so a gap in one stream plus a large delta in
		// another also returns true.
		boolean gapDetected = false;
		boolean timeDeltaDetected = false;
		DvrPlaylistAlignmentEntry[] streams = null;
		
		synchronized (this)
		{
			streams = this.sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}
		if (streams.length <= 1)
		{
			return false;
		}
		
		for (int i = 0; i < streams.length; i++)
		{
			DvrPlaylistAlignmentEntry stream = streams[i];
			
			if (stream.endedOnGap())
			{
				gapDetected = true;
			}
			// A delta since the last alignment whose magnitude exceeds 500 counts as drift.
			long timeDelta = stream.getDeltaSinceLastAlignment(alignmentType);
			if (Math.abs(timeDelta) > 500)
			{
				timeDeltaDetected = true;
			}
			if (gapDetected && timeDeltaDetected)
			{
				return true;
			}
			
			// Pairwise check: streams whose deltas differ by more than 100 have moved apart, e.g.
			// deltas 40 and 160 differ by 120 and return true, while 40 and 120 differ by 80 and
			// do not.
			for (int j = i + 1; j < streams.length; j++)
			{
				DvrPlaylistAlignmentEntry subStream = streams[j];
				long gop = timeDelta - subStream.getDeltaSinceLastAlignment(alignmentType);
				if (Math.abs(gop) > 100L)
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean needsFullRebuild()
	{
		DvrPlaylistAlignmentEntry[] streams = null;
		
		synchronized (this)
		{
			streams = this.sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			// No entries needs no rebuild; a single entry needs one only while it has no store
			// items.
			if (streams.length < 1)
			{
				return false;
			}
			else if (streams.length == 1)
			{
				if (streams[0].getStoreItems().isEmpty())
				{
					return true;
				}
				return false;
			}
		}		
		
		for (int i = 0; i < streams.length; i++)
		{
			DvrPlaylistAlignmentEntry stream = streams[i];
			// Each stream's last aligned store frame must still be recorded in its manifest
			// channel; if any is gone, the alignment points at missing data and a full rebuild is
			// requested.
			long frame = stream.getLastAlignmentStoreIndex();
			DvrManifestEntry manEntry;
			try
			{
				manEntry = stream.getStore().getManifest().getManifestChannel(this.alignmentType).getRecordedEntryByIndex((int) frame);
				if (manEntry == null)
				{
					return true;
				}
			}
			catch (Exception e)
			{
			}
		}
		
		return false;
	}
	
	private final DvrPlaylistAlignmentEntry findEntryByIndex(IDvrStreamStore store, long index)
	{
		DvrPlaylistAlignmentEntry closest = null;
		// search the lower bitrates first, nearest first
		List<DvrPlaylistAlignmentEntry> behind = this.getAlignmentsBefore(store);
		if (!behind.isEmpty())
		{
			Collections.reverse(behind);
			closest = this.findFirstEntryByIndex(index, behind);
		}
		if (closest == null)
		{
			// then the higher bitrates, lowest first
			List<DvrPlaylistAlignmentEntry> above = this.getAlignmentsAfter(store);
			if (!above.isEmpty())
			{
				closest = this.findFirstEntryByIndex(index, above);
			}
		}
		return closest;
	}
	
	/**
	 * Same search order as findEntryByIndex, testing each entry by time instead of index.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByTime(IDvrStreamStore store, long time)
	{
		DvrPlaylistAlignmentEntry closest = null;
		// search the lower bitrates first, nearest first
		List<DvrPlaylistAlignmentEntry> behind = this.getAlignmentsBefore(store);
		if (!behind.isEmpty())
		{
			Collections.reverse(behind);
			closest = this.findFirstEntryByTime(time, behind);
		}
		if (closest == null)
		{
			// then the higher bitrates, lowest first
			List<DvrPlaylistAlignmentEntry> above = this.getAlignmentsAfter(store);
			if (!above.isEmpty())
			{
				closest = this.findFirstEntryByTime(time, above);
			}
		}
		return closest;
	}

	/**
	 * Returns the first entry in list order that holds the time, or null; the caller's list order
	 * encodes the bitrate preference.
	 */
	private final DvrPlaylistAlignmentEntry findFirstEntryByTime(long time, List<DvrPlaylistAlignmentEntry> entries)
	{
		DvrPlaylistAlignmentEntry closest = null;
		for (DvrPlaylistAlignmentEntry entry : entries)
		{
			if (entry.hasEntryByTime(time))
			{
				closest = entry;
				break;
			}
		}
		return closest;
	}

	/**
	 * Returns the first entry in list order that holds the index, or null.
	 */
	private final DvrPlaylistAlignmentEntry findFirstEntryByIndex(long index, List<DvrPlaylistAlignmentEntry> entries)
	{
		DvrPlaylistAlignmentEntry closest = null;
		for (DvrPlaylistAlignmentEntry entry : entries)
		{
			if (entry.hasEntry(index))
			{
				closest = entry;
				break;
			}
		}
		return closest;
	}
	
	@Override
	public String getId()
	{
		return this.id;
	}
	
	@Override
	public String getDebugId()
	{
		return this.debugId;
	}

	/* 
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment#getAlignmentType()
	 */
	@Override
	public int getAlignmentType()
	{
		return this.alignmentType;
	}

	@Override
	public synchronized Set<Long> getBitRates()
	{
		// Returns the TreeMap's live key view rather than a copy, unlike getLowerBitRates and
		// getHigherBitRates.
		return this.orderedStores.keySet();
	}
	
	/* 
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment#getLowerBitRates(java.lang.Long)
	 */
	@Override
	public synchronized Set<Long> getLowerBitRates(Long bitRate)
	{
		// headMap already excludes the given bitrate, so no removal is needed here.
		Set<Long> bitRates = this.orderedStores.headMap(bitRate).keySet();
		// copy into a standalone TreeSet instead of returning the map's view
		TreeSet<Long> lowerBitRates = new TreeSet<Long>();
		lowerBitRates.addAll(bitRates);
		return lowerBitRates;
	}

	/* 
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment#getHigherBitRates(java.lang.Long)
	 */
	@Override
	public synchronized Set<Long> getHigherBitRates(Long bitRate)
	{
		// tailMap includes the given bitrate itself, hence the removal below.
		Set<Long> bitRates = this.orderedStores.tailMap(bitRate).keySet();
		// copy into a standalone TreeSet instead of returning the map's view
		TreeSet<Long> higherBitRates = new TreeSet<Long>();
		higherBitRates.addAll(bitRates);
		// remove ourselves
		higherBitRates.remove(bitRate);
		return higherBitRates;
	}
	
	/**
	 * Gets the internal IDvrStreamStore for the specified bitrate.
	 * 
	 * @param bitRate The bitrate to lookup the IDvrStreamStore for.
	 * @return The IDvrStreamStore object that repesents the stream for the specified bitrate.
	 */
	@Override
	public synchronized IDvrStreamStore getStore(Long bitRate)
	{
		return this.orderedStores.get(bitRate);
	}
	
	/* 
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment#getAlignmentByBitrate(java.lang.Long)
	 */
	@Override
	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return this.sortedMap.get(bitRate);
	}

	/* 
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment#getTimeScale()
	 */
	@Override
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return this.timeScale;
	}
	
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	@Override
	public int getMinimumGapSize()
	{
		int minimumGapSize;
		// Only the UTC time scale uses the UTC gap size; any other scale uses the packet-time
		// value.
		if(this.timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) {
			minimumGapSize = this.minimumUtcTimeGapSize;
		}
		else 
		{
			minimumGapSize = this.minimumPacketTimeGapSize;
		}
		return minimumGapSize;
	}

	/**
	 * Other recording events need no action; only timeReset affects the alignment.
	 */
	@Override
	public void recordingStarted(IDvrStreamStore dvrManager)
	{
	}

	@Override
	public void recordingPaused(IDvrStreamStore dvrManager)
	{
	}

	@Override
	public void recordingResumed(IDvrStreamStore dvrManager)
	{
	}

	@Override
	public void recordingStopped(IDvrStreamStore dvrManager)
	{
	}

	@Override
	public void recordingReset(IDvrStreamStore dvrManager)
	{
	}

	@Override
	public void timeReset(IDvrStreamStore storeObj, long dvrTimecode, long streamTimecode, TimeMapRecord timeMapRecord)
	{
		// A time reset reported by any registered store reruns the full-rebuild and drift checks
		// at once.
		this.recalculateHighwater();
	}

}
