package com.lanteza.wms.stream.file;

import com.lanteza.util.FLVUtils;

/**
 * What a reader may write in one batch: up to which timecode, which video frames
 * (filter bits: 1 key frames, 2 inter frames, 4 disposable frames) and whether audio.
 */
public class PlaylistWriteControl
{
	private PlaylistReaderWriteResults writeResults = null;
	/**
	 * reset() leaves chunkSize alone, so it carries over from one batch to the next.
	 */
	private int chunkSize = 128;
	private long maxTC = 0;
	/**
	 * 7 sets all three filter bits, so key, inter and disposable frames all pass.
	 */
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private boolean writeGeneratedKeyFrameSendSeekFrame = false;

	public PlaylistWriteControl(PlaylistReaderWriteResults writeResults)
	{
		this.writeResults = writeResults;
	}

	/**
	 * Starts a new batch: clears the batch settings and the results of the last batch.
	 */
	public void reset()
	{
		maxTC = 0;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
		writeGeneratedKeyFrameSendSeekFrame = false;
		// The results object given to the constructor is cleared too, so one reset starts both the
		// settings and the counts of a new batch.
		writeResults.reset();
	}

	/**
	 * @param firstByte first byte of an FLV video packet
	 * @return true if the video filter lets a frame of this type through
	 */
	public boolean testVideoFrame(int firstByte)
	{
		// Frame types 1, 2 and 3 map to filter bits 1, 2 and 4. Any other frame type always
		// passes. With a filter of 5, key and disposable frames pass and inter frames are dropped.
		switch (FLVUtils.getFrameType(firstByte))
		{
			case 1:
				return (videoFilter & 1) != 0;
			case 2:
				return (videoFilter & 2) != 0;
			case 3:
				return (videoFilter & 4) != 0;
			default:
				return true;
		}
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public boolean isWriteGeneratedKeyFrameSendSeekFrame()
	{
		return writeGeneratedKeyFrameSendSeekFrame;
	}

	public void setWriteGeneratedKeyFrameSendSeekFrame(boolean writeGeneratedKeyFrameSendSeekFrame)
	{
		this.writeGeneratedKeyFrameSendSeekFrame = writeGeneratedKeyFrameSendSeekFrame;
	}
}
