package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;

/**
 * One rendition of a VOD transcode: the template destination it comes from, whether it carries audio only,
 * and (for transcoded video) the frame size computed from the source's size.
 */
public class TranscoderVODDestination
{
	private TranscoderStreamDestination streamDestination = null;
	private boolean audioOnly = false;
	/**
	 * Null for audio-only or pass-through video. When set, its actual size was only computed if
	 * the source size was known at index time.
	 */
	private TranscoderVideoFrameSizeHolder videoFrameSizeHolder = null;

	public TranscoderVODDestination(TranscoderStreamDestination streamDestination, boolean audioOnly, TranscoderVideoFrameSizeHolder videoFrameSizeHolder)
	{
		this.streamDestination = streamDestination;
		this.audioOnly = audioOnly;
		this.videoFrameSizeHolder = videoFrameSizeHolder;
	}

	public TranscoderStreamDestination getStreamDestination()
	{
		return streamDestination;
	}

	public boolean isAudioOnly()
	{
		return audioOnly;
	}

	public TranscoderVideoFrameSizeHolder getVideoFrameSizeHolder()
	{
		return videoFrameSizeHolder;
	}
}
