/*
 * Holds how one bitrate's stream store lines up with the shared playlist. Each AlignerItem marks
 * the start of a run: its playlist index, store index, playlist DVR start time and delta, or an
 * alternate entry standing in for store chunks. Three sorted maps index these starts by playlist
 * index, by DVR start time and by store index. Lookups take the floor key and then extrapolate
 * within that run. markLastAlignment records where the next pass resumes, and
 * removeAlternatesOnEnd moves that point back over trailing alternates. Mutators and getStoreItems
 * are synchronized; the lookups are not.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{
	private String streamName;
	private IDvrStreamStore store;
	private long bitRate;

	public class AlignerItem
	{
		public long playlistIndex;
		public long storeIndex;
		public long dvrStart;
		public long delta;
		public DvrMbrAlternateEntry altEntry;
		
		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}

		public String toString()
		{
			// An alternate item prints its alternate entry in place of the store index.
			if (altEntry == null)
				return String.format(JSON.endsWith("",23+13), playlistIndex, storeIndex, dvrStart, delta);	
			else
				return String.format(JSON.endsWith("",60+65), playlistIndex, dvrStart, delta, altEntry);
		}
	}

	/**
	 * Keyed by playlist index; the item at a key describes the run that starts there.
	 */
	private final TreeMap<Long, AlignerItem> alignerItems = new TreeMap<Long, AlignerItem>();
	/**
	 * Maps DVR start time to playlist index; both addSpan and addGaps fill it.
	 */
	private final TreeMap<Long, Long> timeToPlaylistIndex = new TreeMap<Long, Long>();
	/**
	 * Maps store index to playlist index; only addSpan fills it, using the absolute store index.
	 */
	private final TreeMap<Long, Long> storeToPlaylistIndex = new TreeMap<Long, Long>();

	private IDvrMbrPlaylistAlignment alignment;

	/**
	 * Stop timecode of the manifest's last recorded entry as of the last markLastAlignment call.
	 */
	private long lastAlignmentTime = 0;
	private int lastAlignmentStoreIndex = 0;
	/**
	 * Together with nextPlaylistDvrTime, this is where the next item should be appended.
	 */
	private long nextPlaylistIndex = 0;
	private long nextPlaylistDvrTime = 0;
	private DvrChunkSpan lastSpan = null;
	private boolean endedOnGap = false;

	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment alignment, IDvrStreamStore store, long bitRate)
	{
		this.alignment = alignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public synchronized List<AlignerItem> getStoreItems()
	{
		List<AlignerItem> items = new ArrayList<AlignerItem>();
		items.addAll(alignerItems.values());
		return items;
	}

	public Long getBitRate()
	{
		return bitRate;
	}

	public IDvrStreamStore getStore()
	{
		return store;
	}

	public void setLastAlignmentTime(long lastAlignmentTime)
	{
		this.lastAlignmentTime = lastAlignmentTime;
	}

	/**
	 * Reusing a playlist index, a DVR time or a store index replaces the earlier mapping in that
	 * map.
	 */
	public synchronized void addSpan(long playlistIndex, long storeIndex, long dvrStart, long delta)
	{
		alignerItems.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, null));
		timeToPlaylistIndex.put(dvrStart, playlistIndex);
		storeToPlaylistIndex.put(Math.abs(storeIndex), playlistIndex);
	}

	/**
	 * Alternate items are not put in storeToPlaylistIndex, so getPlaylistIndex can only land on
	 * them by extrapolation.
	 */
	public synchronized void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long storeIndex, long dvrStart, long delta)
	{
		alignerItems.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, altEntry));
		timeToPlaylistIndex.put(dvrStart, playlistIndex);
	}

	public synchronized void removeItem(AlignerItem item)
	{
		long playlistIndex = item.playlistIndex;

		long dvrStart = item.dvrStart;
		long storeIndex = item.storeIndex;

		alignerItems.remove(playlistIndex);

		timeToPlaylistIndex.remove(dvrStart);

		// The store mapping is removed only for non-negative store indices.
		if (storeIndex >= 0)
			storeToPlaylistIndex.remove(storeIndex);
	}

	/**
	 * Pops alternate items off the end until a real span or an empty map remains. Each pop moves
	 * the resume point back to that item's playlist index and DVR start.
	 */
	public synchronized void removeAlternatesOnEnd()
	{
		while (true)
		{
			if (alignerItems.isEmpty())
				return;

			Long lastk = alignerItems.lastKey();
			AlignerItem lastitem = alignerItems.get(lastk);

			if (lastitem == null)
				return;

			if (lastitem.altEntry == null)
				return;

			nextPlaylistDvrTime = lastitem.dvrStart;
			nextPlaylistIndex = lastitem.playlistIndex;
			removeItem(lastitem);
		}
	}

	/**
	 * Uses the floor item, so any index inside a span run counts. hasAlternative, by contrast,
	 * needs an exact key.
	 */
	public boolean hasEntry(long idx)
	{
		AlignerItem entry = CollectionUtils.floorValue(alignerItems, idx);
		if (entry != null)
			return entry.altEntry == null;
		return false;
	}

	public boolean hasAlternative(long idx)
	{
		AlignerItem entry = alignerItems.get(idx);
		if (entry != null)
			return entry.altEntry != null;
		return false;
	}

	/**
	 * Takes the item with the latest DVR start at or before time and reports whether it is a real
	 * span.
	 */
	public boolean hasEntryByTime(long time)
	{
		Long lidx = CollectionUtils.floorKey(timeToPlaylistIndex, time);
		if (lidx == null)
			return false;

		Long idx = timeToPlaylistIndex.get(lidx);
		if (idx == null)
			return false;

		AlignerItem entry = alignerItems.get(idx);
		if (entry != null)
			return entry.altEntry == null;
		return false;
	}

	public boolean hasAlternativeByTime(long time)
	{
		Long lidx = CollectionUtils.floorKey(timeToPlaylistIndex, time);
		if (lidx == null)
			return false;

		Long idx = timeToPlaylistIndex.get(lidx);
		if (idx == null)
			return false;

		AlignerItem entry = alignerItems.get(idx);
		if (entry != null)
			return entry.altEntry != null;
		return false;
	}

	/**
	 * Offsets from the floor item. For example, an item at playlist 100 with store index 40 maps
	 * playlist 105 to store 45. Indices before the first item are returned unchanged.
	 */
	public long getStoreIndex(long playlistIndex)
	{
		Long k = CollectionUtils.floorKey(alignerItems, playlistIndex);
		if (k == null)
			return playlistIndex;
		else
		{
			AlignerItem item = alignerItems.get(k);
			return playlistIndex - (k - item.storeIndex);
		}
	}

	/**
	 * Works as the inverse through storeToPlaylistIndex: with store 40 at playlist 100, store 45
	 * gives 105. Returns -1 when storeIndex precedes every mapped store index.
	 */
	public long getPlaylistIndex(long storeIndex)
	{
		Long klidx = CollectionUtils.floorKey(storeToPlaylistIndex, storeIndex);
		if (klidx == null)
			return -1;

		Long playlistIndex = storeToPlaylistIndex.get(klidx);
		if (playlistIndex == null)
			return -1;

		long d = storeIndex - klidx;
		return playlistIndex + d;
	}

	/**
	 * Subtracts the delta of the run whose DVR start is at or before timecode. For example, delta
	 * -5000 turns 2000 into 7000. A timecode before the first run is returned unchanged.
	 */
	public long getStoreAdjustedTime(long timecode)
	{
		Long timeidx = CollectionUtils.floorKey(timeToPlaylistIndex, timecode);

		if (timeidx == null)
			return timecode;

		Long lidx = timeToPlaylistIndex.get(timeidx);
		if (lidx == null)
			return timecode;

		AlignerItem item = alignerItems.get(lidx);

		return timecode - item.delta;
	}

	/**
	 * Returns 0 before the first item.
	 */
	public long getStoreDelta(long playlistIndex)
	{
		AlignerItem entry = CollectionUtils.floorValue(alignerItems, playlistIndex);
		if (entry == null)
			return 0;
		return entry.delta;
	}

	/**
	 * How far the manifest's DVR time has moved since lastAlignmentTime was last set.
	 */
	public long getDeltaSinceLastAlignment(int alignmentType)
	{
		long dvrTime = store.getManifest().getDvrTime(alignmentType);
		return dvrTime - lastAlignmentTime;
	}

	/**
	 * Refreshes lastAlignmentTime and lastAlignmentStoreIndex from the manifest's last recorded
	 * entry, keeping the old values when there is none. A null lastSpan keeps the previous span.
	 */
	public void markLastAlignment(long nextPlaylistIndex, long nextPlaylistTime, DvrChunkSpan lastSpan, boolean endedOnGap)
	{
		this.endedOnGap = endedOnGap;
		this.nextPlaylistIndex = nextPlaylistIndex;
		this.nextPlaylistDvrTime = nextPlaylistTime;

		IDvrManifest manifest = store.getManifest();
		DvrManifestEntry entry = manifest.getLastRecordedEntry(alignment.getAlignmentType());
		if (entry != null)
		{
			this.lastAlignmentTime = entry.getStopTimecode();
			this.lastAlignmentStoreIndex = entry.getIndex();
		}
		if (lastSpan != null)
			this.lastSpan = lastSpan;
	}

	public boolean endedOnGap()
	{
		return endedOnGap;
	}

	public DvrChunkSpan getLastSpan()
	{
		return lastSpan;
	}

	/**
	 * Returns -1 when empty, otherwise the highest keyed playlist index, which may belong to an
	 * alternate.
	 */
	public long getLastPlaylistIndex()
	{
		if (alignerItems.isEmpty())
			return -1;

		long lastIdx = alignerItems.lastKey();
		return lastIdx;
	}

	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}

	public long getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}

	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return alignment.getTimeScale();
	}
	
	public String toString()
	{
		String str = Base64.getChars(23*49,"")+bitRate+ Base64.getChars(21*19,"")+ streamName + Base64.getChars(308/96,"");
		
		// Appends one formatted line per item in ascending playlist order.
		if (alignerItems != null && !alignerItems.isEmpty())
		{
			for(Long key : alignerItems.keySet())
			{
				str += String.format(JSON.endsWith("",17-54), key, alignerItems.get(key));
			}
		}
		
		return str;
	}
	

}
