/*
 * Keeps the spans of one stream in insertion order, its gaps in a set sorted by the gaps' own
 * ordering, and an optional bitrate. getSpansAndGaps merges both into one list ordered by start
 * time in the chosen scale, using a TreeMap keyed by start.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The runs of consecutive chunks (spans) of one stream of a multi-bitrate group, and the gaps between them.
 */
public class DvrChunkSpans
{
	public String identifier;
	/**
	 * Public and also returned by getGaps, so callers share the very set this object holds and can
	 * change it.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	private final List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	/**
	 * Null until setBitrate is called.
	 */
	private Long bitrate = null;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public int size()
	{
		return spans.size();
	}

	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public DvrChunkSpan getFirstSpan()
	{
		// First and last go by insertion order, not by time; both are null when there are no
		// spans.
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public Long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(Long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * The spans and gaps in the order of their start in the given time scale (a span before a gap
	 * starting at the same time).
	 */
	public Collection<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		TreeMap<Long, List<Object>> ordered = new TreeMap<Long, List<Object>>();
		for (DvrChunkSpan span : spans)
		{
			// DVR time is the default; the other scales take the span's packet or UTC timecode,
			// while gaps always use their startTime whatever the scale.
			long start = span.getDvrTime();
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				start = span.getPacketTimecode();
			else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
				start = span.getUtcTimecode();
			add(ordered, start, span);
		}
		for (DvrSpanGap gap : gaps)
			add(ordered, gap.startTime, gap);

		List<Object> result = new ArrayList<Object>();
		// At one start time, spans come before gaps, each kind in arrival order: a span and a gap
		// at 10,000 plus a span at 4,000 give span 4,000, span 10,000, gap 10,000.
		for (List<Object> items : ordered.values())
		{
			for (Object item : items)
				if (item instanceof DvrChunkSpan)
					result.add(item);
			for (Object item : items)
				if (item instanceof DvrSpanGap)
					result.add(item);
		}
		return result;
	}

	private static final void add(TreeMap<Long, List<Object>> ordered, long key, Object item)
	{
		List<Object> items = ordered.get(key);
		if (items == null)
		{
			items = new ArrayList<Object>();
			ordered.put(key, items);
		}
		items.add(item);
	}
}
