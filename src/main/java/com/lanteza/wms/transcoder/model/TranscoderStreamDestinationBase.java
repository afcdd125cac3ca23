package com.lanteza.wms.transcoder.model;

/**
 * Encode settings shared by the audio, video and data parts of a transcoder destination.
 * codec is an FLV codec id, TranscoderStream.TRANSCODING_PASSTHROUGH or TranscoderStream.TRANSCODING_DISABLE.
 * bitrateStr keeps a bitrate given as an expression (e.g. a source bitrate placeholder), null when it was a number.
 */
public class TranscoderStreamDestinationBase
{
	/**
	 * Null until init is called.
	 */
	protected TranscoderStreamDestination destination = null;
	/**
	 * Defaults to pass-through, so a destination with no codec set reports isPassThrough.
	 */
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	protected String bitrateStr = null;
	protected int gpuId = -1;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	/**
	 * Marks that the stop of this encode has been logged; answers whether it already was.
	 */
	public boolean getAndSetLogStop()
	{
		// Only the first call returns false; every later call returns true.
		boolean wasLogStop = logStop;
		logStop = true;
		return wasLogStop;
	}
}
