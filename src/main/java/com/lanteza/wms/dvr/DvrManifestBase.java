/*
 * Routes each manifest operation to a per-type DvrChannelManifest kept in a sorted map. When the
 * type has no channel, it returns empty lists, zero, null or the input time unchanged. Lookups and
 * map changes take the manifest's lock, but calls into a channel run outside it. serialize writes
 * a version byte, the channel count and each channel's bytes with a length prefix, which
 * deserialize reads back. deserialize also adds channels for types it has not seen.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * In-memory DVR manifest: one channel manifest per entry type (video 8, audio 9, data 18, onMetadata 0,
 * codec 999) plus the time map (998). Chunk entries of the video, audio and data channels share one
 * index sequence. When a persister is set, refreshManifest() rewrites the main manifest through it.
 */
public class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	/**
	 * CHUNK_TYPES share one index sequence and are purged outright; OTHER_TYPES are purged while
	 * keeping the entry still in force.
	 */
	private static final int[] CHUNK_TYPES = {8, 9, 18};
	private static final int[] OTHER_TYPES = {0, 999, 998};

	/**
	 * The TreeMap iterates in ascending type order, so serialize writes channels as 0, 8, 9, 18,
	 * 998, 999.
	 */
	protected final Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	/**
	 * The same object is also stored in channels under 998, so it is serialized, deserialized and
	 * purged with the others.
	 */
	protected DvrTimeMap timeMap = null;
	protected IDvrManifestPersister persister = null;
	protected boolean manifestRefreshDisabled = false;
	protected String contextStr = "";

	public DvrManifestBase()
	{
		// initialize runs in the constructor, so a subclass's createChannel override runs before
		// that subclass's own fields are set.
		initialize();
	}

	public void setPersister(IDvrManifestPersister persister)
	{
		this.persister = persister;
	}

	public void setContextStr(String contextStr)
	{
		// Existing channels get the new string here; channels made later pick it up in
		// createChannel.
		this.contextStr = contextStr;
		synchronized(this)
		{
			for (DvrChannelManifest channel : channels.values())
				channel.setContextStr(contextStr);
		}
	}

	public void disableManifestRefresh(boolean disable)
	{
		this.manifestRefreshDisabled = disable;
	}

	@Override
	public synchronized void initialize()
	{
		// Clearing drops every entry and any channels deserialize added. timeMap is replaced, so
		// objects returned earlier by getTimeMap no longer belong to the manifest.
		channels.clear();
		for (int type : CHUNK_TYPES)
			channels.put(type, createChannel(type));
		channels.put(0, createChannel(0));
		channels.put(999, createChannel(999));
		timeMap = new DvrTimeMap();
		// The time map is not made by createChannel, so its context is set here.
		timeMap.setContextStr(contextStr);
		channels.put(998, timeMap);
	}

	protected DvrChannelManifest createChannel(int type)
	{
		DvrChannelManifest channel = new DvrChannelManifest(type, false, 1, 0);
		channel.setContextStr(contextStr);
		return channel;
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		// A null list or null entries are ignored, and entries of a type without a channel are
		// logged and skipped, so no exception is thrown.
		if (entries == null)
			return;

		for (DvrManifestEntry entry : entries)
		{
			if (entry == null)
				continue;

			DvrChannelManifest channel = getManifestChannel(entry.getType());
			if (channel == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn("DvrManifestBase.addToManifest[" + contextStr + "]: no channel for entry type " + entry.getType());
				continue;
			}
			channel.addToManifest(entry);
		}
	}

	@Override
	public void importManifest(IDvrManifest source, boolean replaceExisting)
	{
		// The reset happens before the null check, so importManifest(null, true) leaves an empty
		// manifest.
		if (replaceExisting)
			initialize();

		if (source == null)
			return;

		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// Entries of types 0, 999 and 998 are added before any chunk entry.
		for (int type : OTHER_TYPES)
			entries.addAll(source.getRecordedEntries(type));
		for (int type : CHUNK_TYPES)
			entries.addAll(source.getRecordedEntries(type));
		addToManifest(entries);
	}

	@Override
	public void refreshManifest()
	{
		// This returns quietly when refresh is disabled or no persister is set.
		if (manifestRefreshDisabled || persister == null)
			return;

		persister.persistMainManifest(true);
	}

	@Override
	public byte[] serialize(boolean excludeIndexEntries)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			List<DvrChannelManifest> channelList;
			// The values are copied under the lock and each channel is serialized outside it, so
			// the lock is held only briefly.
			synchronized(this)
			{
				channelList = new ArrayList<DvrChannelManifest>(channels.values());
			}

			// Example: two channels of 10 and 20 bytes give 1 + 4 + (4 + 10) + (4 + 20) = 43
			// bytes.
			dos.writeByte(1);
			dos.writeInt(channelList.size());
			for (DvrChannelManifest channel : channelList)
			{
				byte[] ba = channel.serialize(excludeIndexEntries);
				dos.writeInt(ba.length);
				dos.write(ba);
			}
			dos.flush();
		}
		catch (Exception e)
		{
			// After a failure, the bytes written up to that point are still returned.
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.serialize[" + contextStr + "]", e);
		}
		return baos.toByteArray();
	}

	@Override
	public void deserialize(byte[] data)
	{
		if (data == null || data.length == 0)
			return;

		try
		{
			ByteBuffer buf = ByteBuffer.wrap(data);
			// The version byte is read past without being checked.
			buf.get(); // version
			int channelCount = buf.getInt();
			for (int i = 0; i < channelCount; i++)
			{
				int len = buf.getInt();
				byte[] ba = new byte[len];
				buf.get(ba);

				// a channel starts with its version byte and its type
				int type = ByteBuffer.wrap(ba, 1, 4).getInt();
				// An existing channel is reused, so type 998 data lands in the object the timeMap
				// field points to.
				DvrChannelManifest channel = getManifestChannel(type);
				if (channel == null)
				{
					channel = createChannel(type);
					synchronized(this)
					{
						channels.put(type, channel);
					}
				}
				channel.deserialize(ba);
			}
		}
		catch (Exception e)
		{
			// A truncated buffer throws here; channels read before the failure keep their new
			// data.
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.deserialize[" + contextStr + "]", e);
		}
	}

	@Override
	public synchronized DvrChannelManifest getManifestChannel(int type)
	{
		return channels.get(type);
	}

	@Override
	public IDvrTimeMap getTimeMap()
	{
		return timeMap;
	}

	@Override
	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getDvrTime();
	}

	private final int nextIndex(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null || channel.isEmpty())
			return 0;
		// Example: a channel whose last recorded index is 41 gives 42; an empty or missing channel
		// gives 0.
		return channel.getLastRecordedIndex() + 1;
	}

	@Override
	public int getNextChunkIndex()
	{
		int next = 0;
		// Example: last indices of 41 and 40 for types 8 and 9 and an empty type 18 give max(42,
		// 41, 0) = 42.
		for (int type : CHUNK_TYPES)
			next = Math.max(next, nextIndex(type));
		return next;
	}

	@Override
	public int getNextCodecIndex()
	{
		return nextIndex(999);
	}

	@Override
	public int getNextMetadataIndex()
	{
		return nextIndex(0);
	}

	@Override
	public int getNextTimeMapIndex()
	{
		return nextIndex(998);
	}

	private final boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel != null && !channel.isEmpty();
	}

	@Override
	public boolean hasVideo()
	{
		// This checks the type 9 channel, while hasAudio checks type 8.
		return hasEntries(9);
	}

	@Override
	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	@Override
	public boolean hasData()
	{
		return hasEntries(18);
	}

	@Override
	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	// the entry of the channel in force at the given time: the last one starting at or before it, else the first one
	private final DvrManifestEntry getEntryInForce(int type, long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null || channel.isEmpty())
			return null;

		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		// Example: if the first codec entry starts at 5000 and dvrTime is 1000, no earlier entry
		// exists and the entry at 5000 is returned.
		if (entry == null)
			entry = channel.getFirstEntry();
		return entry;
	}

	@Override
	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		DvrManifestEntry entry = getEntryInForce(999, dvrTime);
		// A non-codec entry in channel 999 gives null rather than a cast failure.
		return (entry instanceof DvrManifestCodecEntry) ? (DvrManifestCodecEntry)entry : null;
	}

	@Override
	public DvrManifestEntry getMetadataEntryForTime(long dvrTime)
	{
		return getEntryInForce(0, dvrTime);
	}

	@Override
	public DvrManifestEntryRangeGroup getEntriesToPurge(long dvrTime)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		for (int type : CHUNK_TYPES)
		{
			DvrChannelManifest channel = getManifestChannel(type);
			// Empty channels add no range, so the group can come back empty.
			if (channel != null && !channel.isEmpty())
				group.addRange(channel.getLiveRangeEndingBeforeTime(dvrTime));
		}

		// keep the codec, time map and onMetadata entries still in force at the new start
		for (int type : OTHER_TYPES)
		{
			DvrChannelManifest channel = getManifestChannel(type);
			if (channel != null && !channel.isEmpty())
				group.addRange(channel.getLiveRangeEndingBeforeTime(dvrTime, true));
		}
		return group;
	}

	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup group)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		// Never returns null; a null group gives an empty list.
		if (group == null)
			return removed;

		List<DvrManifestEntryRange> ranges;
		synchronized(group)
		{
			// The ranges are copied under the group's own lock, then each is removed from its
			// channel outside it. Ranges whose type has no channel are skipped, and removed
			// entries are gathered in range order.
			ranges = new ArrayList<DvrManifestEntryRange>(group.ranges);
		}

		for (DvrManifestEntryRange range : ranges)
		{
			DvrChannelManifest channel = getManifestChannel(range.getType());
			if (channel != null)
				removed.addAll(channel.remove(range));
		}
		return removed;
	}

	@Override
	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(timeKey);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A missing channel gives a new empty list that the caller may change.
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long stopTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime, stopTime);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int maxEntries)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(startTime, maxEntries);
	}

	@Override
	public int getNumberRecordedEntries(int type, long startTime, long stopTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(startTime, stopTime);
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(startTime);
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int maxEntries)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(startTime, maxEntries);
	}

	@Override
	public int getNumberLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(startTime);
	}

	@Override
	public long getClosestStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A missing channel returns the given time unchanged, as expandStartTime and expandEndTime
		// do with their inputs.
		return channel == null ? time : channel.getClosestStartTime(time);
	}

	@Override
	public long expandStartTime(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? startTime : channel.expandStartTime(startTime);
	}

	@Override
	public long expandEndTime(int type, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? endTime : channel.expandEndTime(endTime);
	}
}
