package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

// The repeater steps of one track, numbered in order, kept for the edges that read them
public class SmoothStreamingRepeaterList
{
	/**
	 * 100ns ticks per millisecond: 1 ms = 10000 ticks.
	 */
	private static final long MILLISTOTICKS = 10000L;

	/**
	 * The caller's lock; every read and write of items and nextSequence synchronizes on it.
	 */
	private Object lock = null;
	private int type = 0;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
	private long nextSequence = 0;

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder holder)
	{
		synchronized(lock)
		{
			// Any sequence already on the holder is overwritten. Numbers start at 0 and rise by
			// one per add, so items stay in rising sequence order.
			holder.setSequence(nextSequence++);
			items.add(holder);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			// -1 only when empty; after trim, the numbering continues from where it was and never
			// restarts.
			return items.isEmpty() ? -1 : items.get(items.size()-1).getSequence();
		}
	}

	// items after lastSequence (all when lastSequence < 0)
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long lastSequence)
	{
		synchronized(lock)
		{
			for (SmoothStreamingRepeaterHolder holder : items)
			{
				// A reader passes the last sequence it got, so it receives each step once, in
				// order.
				if (lastSequence < 0 || holder.getSequence() > lastSequence)
					repeaterItems.add(holder);
			}
		}
	}

	// Drop steps of fragments that started more than targetDuration (ms) before latestStartTimecode, keeping minFragmentCount fragment starts
	public void trim(int minFragmentCount, int targetDuration, long latestStartTimecode)
	{
		synchronized(lock)
		{
			// A negative latest start means no fragment has started yet, and nothing is trimmed.
			if (latestStartTimecode < 0)
				return;
			// Multiplying by the long constant keeps this in long arithmetic. Example:
			// targetDuration 30000 ms gives 300,000,000 ticks; with a latest start of
			// 1,000,000,000, cutoff is 700,000,000.
			long cutoff = latestStartTimecode - (targetDuration * MILLISTOTICKS);
			int starts = 0;
			for (SmoothStreamingRepeaterHolder holder : items)
			{
				if (holder.getRepeaterType() == 1)
					starts++;
			}
			// Steps are removed from the front only. Removal stops at the first step starting at
			// or after cutoff, or once only minFragmentCount start steps (type 1) remain.
			while (!items.isEmpty() && starts > minFragmentCount)
			{
				SmoothStreamingRepeaterHolder first = items.get(0);
				if (first.getStartTime() >= cutoff)
					break;
				items.remove(0);
				if (first.getRepeaterType() == 1)
					starts--;
			}
		}
	}
}
