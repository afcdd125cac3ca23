/*
 * Keeps a track's finished live fragments in a TreeMap keyed by start timecode, so the first and
 * last entries are the oldest and newest. Every map access in this class holds one lock object,
 * which getLock also exposes. Fragments enter through addFragment and leave through trim or clear.
 * Readers get the overall span, start and stop pairs for a manifest window, the newest media info,
 * and the bytes of one fragment, matched exactly or within a millisecond tolerance.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// The completed fragments of one track of a live stream, ordered by start time (100ns units)
public class SmoothStreamingFragments
{
	/**
	 * Converts milliseconds to 100ns ticks: 1 ms is 10,000 ticks, so a 2000 ms target becomes
	 * 20,000,000 ticks.
	 */
	private static final long MILLISTOTICKS = 10000L;

	private int type = 0;
	/**
	 * Guards the map. getLock exposes it so a caller can hold it across several calls and see one
	 * consistent set of fragments.
	 */
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private String contextStr = "";

	/**
	 * In milliseconds, since trim multiplies it by MILLISTOTICKS. With 0, every fragment that
	 * stops at or before the newest start may be removed.
	 */
	private int smoothBufferTargetDuration = 0;
	private int smoothManifestTargetDuration = 0;
	/**
	 * trim never removes fragments below this count, and never below one fragment even when it is
	 * 0.
	 */
	private int smoothBufferMinFragmentCount = 0;
	private int smoothManifestMinFragmentCount = 0;

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			// A second fragment with the same start replaces the first. The key comes from this
			// argument, not from the fragment's own start field.
			fragments.put(new Long(startTimecode), fragment);
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	// Drop the oldest fragments that fall out of the buffer window behind lastFragmentTimecode (keeping the minimum count)
	public void trim(long lastFragmentTimecode)
	{
		synchronized(lock)
		{
			// getLastStartTimecode returns -1 on an empty map, so passing its result straight here
			// does nothing.
			if (lastFragmentTimecode < 0)
				return;
			// Example: a 60000 ms target and a last start of 1,000,000,000 give a window start of
			// 400,000,000. A fragment stopping at 400,000,000 is dropped; one stopping at
			// 400,000,001 is kept.
			long windowStart = lastFragmentTimecode - (smoothBufferTargetDuration * MILLISTOTICKS);
			while (fragments.size() > Math.max(smoothBufferMinFragmentCount, 1))
			{
				SmoothStreamingFragment first = fragments.firstEntry().getValue();
				// Stops at the oldest fragment that still reaches into the window. Only the first
				// entry is ever examined, so fragments after it are not tested.
				if (first.getStopTimecode() > windowStart)
					break;
				fragments.pollFirstEntry();
			}
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			// -1 signals that there are no fragments.
			return fragments.isEmpty() ? -1 : fragments.lastKey().longValue();
		}
	}

	public long getDuration()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return 0;
			// Span from the oldest start to the newest stop, in ticks. For example, fragments 0 to
			// 20,000,000 and 20,000,000 to 40,000,000 give 40,000,000, which is 4 s.
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstKey().longValue();
		}
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			// Walks from newest to oldest, so the most recent fragment that carries audio info
			// wins. Returns null when none carries it.
			for (SmoothStreamingFragment fragment : fragments.descendingMap().values())
			{
				if (fragment.getMediaInfoAudio() != null)
					return fragment.getMediaInfoAudio();
			}
			return null;
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			for (SmoothStreamingFragment fragment : fragments.descendingMap().values())
			{
				if (fragment.getMediaInfoVideo() != null)
					return fragment.getMediaInfoVideo();
			}
			return null;
		}
	}

	// {first start, last stop, duration of the last minCount fragments}, null when there are none
	public long[] getStartStopTimecodes(int minCount)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;
			long start = fragments.firstKey().longValue();
			long stop = fragments.lastEntry().getValue().getStopTimecode();
			long minDuration = 0;
			int count = 0;
			for (SmoothStreamingFragment fragment : fragments.descendingMap().values())
			{
				// Sums at most the minCount newest durations. With minCount 0 the sum is 0, and
				// with fewer fragments than minCount all of them are summed. For example,
				// durations 20,000,000, 20,000,000 and 18,000,000 with minCount 2 give 38,000,000.
				if (count++ >= minCount)
					break;
				minDuration += fragment.getDuration();
			}
			return new long[] {start, stop, minDuration};
		}
	}

	// {start, stop} of the fragments inside the manifest window, at least the last minCount ones
	public List<long[]> getTimeInfo(long startTimecode, long stopTimecode, int minCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized(lock)
		{
			int total = fragments.size();
			int index = 0;
			for (SmoothStreamingFragment fragment : fragments.values())
			{
				// A negative startTimecode disables the window and takes every fragment. Otherwise
				// a fragment is in the window when its start lies in [startTimecode,
				// stopTimecode).
				boolean inWindow = startTimecode < 0 || (fragment.getStartTimecode() >= startTimecode && fragment.getStartTimecode() < stopTimecode);
				// The last minCount fragments are added even outside the window. With 5 fragments
				// and minCount 2, indexes 3 and 4 always appear. Results stay in ascending start
				// order.
				if (inWindow || index >= total - minCount)
					ret.add(new long[] {fragment.getStartTimecode(), fragment.getStopTimecode()});
				index++;
			}
		}
		return ret;
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean isInfo)
	{
		return getFragmentBytes(timecode, isInfo, 0);
	}

	// Bytes of the fragment that starts at timecode, or within tolerance (ms) of it (key frames of other bitrates);
	// for an info request only the fragment header without the mdat box header
	public PacketFragmentList getFragmentBytes(long timecode, boolean isInfo, int tolerance)
	{
		synchronized(lock)
		{
			// An exact start match is tried first; tolerance only comes into play when that fails.
			SmoothStreamingFragment fragment = fragments.get(new Long(timecode));
			if (fragment == null && tolerance > 0)
			{
				// Tolerance is in milliseconds: 100 ms allows 1,000,000 ticks on either side.
				long maxDiff = tolerance * MILLISTOTICKS;
				Map.Entry<Long, SmoothStreamingFragment> before = fragments.floorEntry(new Long(timecode));
				Map.Entry<Long, SmoothStreamingFragment> after = fragments.ceilingEntry(new Long(timecode));
				long diffBefore = before == null ? Long.MAX_VALUE : timecode - before.getKey().longValue();
				long diffAfter = after == null ? Long.MAX_VALUE : after.getKey().longValue() - timecode;
				// Picks the nearer neighbour, the earlier one on a tie, and only if it lies within
				// maxDiff. For 20,000,000 with neighbours at 19,500,000 and 20,700,000 and 100 ms
				// tolerance, the earlier wins at 500,000 ticks. A missing neighbour counts as
				// Long.MAX_VALUE away, so it is never chosen.
				if (Math.min(diffBefore, diffAfter) <= maxDiff)
					fragment = (diffBefore <= diffAfter ? before : after).getValue();
			}
			if (fragment == null)
				return null;
			PacketFragmentList fragmentList = fragment.getFragmentList();
			// A full request gets the fragment's own list, not a copy.
			if (!isInfo)
				return fragmentList;

			PacketFragmentList infoList = new PacketFragmentList();
			List<IPacketFragment> parts = fragmentList.getFragments();
			// Cuts a fixed 8 bytes, the mdat size and type, off the end of the first part, sharing
			// its buffer. If there is no first part longer than 8 bytes, the result is an empty
			// list rather than null.
			if (parts.size() > 0 && parts.get(0).getLen() > 8)
			{
				IPacketFragment header = parts.get(0);
				infoList.addPacketFragment(new PacketFragment(header.getBuffer(), header.getOffset(), header.getLen() - 8));
			}
			return infoList;
		}
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}
}
