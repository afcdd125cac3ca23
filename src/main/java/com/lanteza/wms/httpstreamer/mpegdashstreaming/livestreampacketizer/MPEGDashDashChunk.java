/*
 * Holds one DASH segment being built. Its type and index are fixed at construction, while timing
 * and the fill flag are set afterwards. The segment bytes accumulate in the fragment list returned
 * by getFragments.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.Date;

// One DASH segment (or initialization segment) of a representation: chunk type 0 muxed, 1 video, 2 audio; times in timescale units
public class MPEGDashDashChunk
{
	private int chunkType = 0;
	private long chunkIndex = 0;
	private long timecode = 0;
	private long duration = 0;
	/**
	 * Defaults to 1000 units per second, so times count in milliseconds until setTimescale changes
	 * it. Timecode and duration must be read in these same units.
	 */
	private long timescale = 1000;
	/**
	 * Starts true, so a chunk counts as filled unless setFillSuccessful(false) is called.
	 */
	private boolean fillSuccessful = true;
	private Date creationDate = new Date();
	private PacketFragmentList fragments = new PacketFragmentList();

	public MPEGDashDashChunk(int chunkType, long chunkIndex)
	{
		this.chunkType = chunkType;
		this.chunkIndex = chunkIndex;
	}

	public int getChunkType()
	{
		return chunkType;
	}

	public long getChunkIndex()
	{
		return chunkIndex;
	}

	/**
	 * Returns the held list itself rather than a copy, so callers append segment bytes directly
	 * into it.
	 */
	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}
}
