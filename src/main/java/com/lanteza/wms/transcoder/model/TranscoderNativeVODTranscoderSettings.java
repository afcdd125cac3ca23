package com.lanteza.wms.transcoder.model;

/**
 * What the native VOD transcoder is asked to make of a run of source frames: the source's codec and
 * codec config, and the destination's codec, profile, frame size, frame rate, bitrate and key frame interval.
 */
public class TranscoderNativeVODTranscoderSettings
{
	/**
	 * Both codec fields start at -1, while every other numeric field starts at 0; a null config
	 * means none was given.
	 */
	public long sourceCodec = -1;
	public byte[] sourceCodecConfig = null;
	public long sourceWidth = 0;
	public long sourceHeight = 0;
	public long destinationCodec = -1;
	public long destinationProfile = 0;
	public long destinationWidth = 0;
	public long destinationHeight = 0;
	public double destinationFrameRate = 0.0;
	public long destinationBitrate = 0;
	public long destinationKeyFrameInterval = 0;
}
