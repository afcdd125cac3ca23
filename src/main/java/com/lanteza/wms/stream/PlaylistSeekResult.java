/*
 * Mutable seek result record with no locking. The constructor sets the search timecode, and the
 * reader fills in the rest through setters.
 */
package com.lanteza.wms.stream;

/**
 * Where a reader's seek landed: the stream position and timecode found, and the position and
 * timecode of the video key frame before it.
 */
public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	/**
	 * Stays -1 until setResultVideoTimecode is called, because setResults sets neither this nor
	 * videoStreamPos.
	 */
	private long resultVideoTimecode = -1;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;
	private int resultFlags = 0;
	private int videoFlags = 0;

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
		// The result timecode starts equal to the search timecode, so a result read before
		// setResults reports the timecode that was searched for.
		this.resultTimecode = searchTimecode;
	}

	/**
	 * Sets the position, timecode and both flag values in one call; the video key frame position
	 * and timecode are set through their own setters.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultFlags, int videoFlags)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultFlags = resultFlags;
		this.videoFlags = videoFlags;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}
