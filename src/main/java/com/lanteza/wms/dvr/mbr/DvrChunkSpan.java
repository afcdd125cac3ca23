/*
 * Extends TimeMapRecord with start and end indexes and a duration to describe a span of chunks.
 * create copies the timing fields and name from an existing record and leaves the indexes and
 * duration at zero for the caller to set. toString reports the span's start and end in packet, UTC
 * and DVR time.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.TimeMapRecord;

public class DvrChunkSpan extends TimeMapRecord
{
	public long duration;
	public long startIndex;
	public long endIndex;

	public DvrChunkSpan()
	{
	}

	public DvrChunkSpan(long startIndex, long endIndex, long duration, long dvrTime, long packetTimecode, long utcTimecode)
	{
		super(dvrTime, packetTimecode, utcTimecode);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}

	public static DvrChunkSpan create(TimeMapRecord record)
	{
		DvrChunkSpan chunkSpan = new DvrChunkSpan();
		chunkSpan.dvrTime = record.dvrTime;
		chunkSpan.packetTimecode = record.packetTimecode;
		chunkSpan.utcTimecode = record.utcTimecode;
		chunkSpan.name = record.name;
		return chunkSpan;
	}

	@Override
	public String toString()
	{
		long duration = this.duration;
		String utc1 = formatTimecode(this.utcTimecode);
		String utc3 = formatTimecode(this.utcTimecode + duration);
		// Each end value is the start plus duration, divided by 1000.0; for example,
		// packetTimecode 4000 with duration 2000 shows 4.0 to 6.0.
		String s = String.format(JSON.endsWith("", 17 + 94), this.startIndex, this.endIndex, duration, this.packetTimecode / 1000.0, (this.packetTimecode + duration) / 1000.0, utc1, utc3, this.dvrTime / 1000.0, (this.dvrTime + duration) / 1000.0);
		return s;
	}

	private final String formatTimecode(long timecode)
	{
		// Drops the first ten characters of the formatted text; shorter text would throw
		// StringIndexOutOfBoundsException.
		return String.format(JSON.endsWith("", 118 + 89), timecode / 1000.0).substring(10);
	}
}
