package com.lanteza.wms.media.aac;

// an AAC frame header (ADTS) or AudioSpecificConfig, decoded
public class AACFrame
{
	/**
	 * Defaults: object type 2 (AAC LC), 1024 samples per frame, no CRC after the header.
	 */
	private int profileObjectType = 2;
	private int rateIndex = 0;
	private int sampleRate = 0;
	private int channelIndex = 0;
	private int channels = 0;
	private int sampleCount = 1024;
	private int size = 0;
	private boolean errorBitsAbsent = true;

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	// sets the sampling frequency index and the sample rate that it stands for
	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
		// An index outside the table, including 15 (explicit rate), leaves sampleRate unchanged.
		if (rateIndex >= 0 && rateIndex < AACUtils.AAC_SAMPLERATES.length)
			this.sampleRate = AACUtils.AAC_SAMPLERATES[rateIndex];
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	// sets the channel configuration and the channel count that it stands for
	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
		// An index above 7 gives 0 channels; a negative index throws
		// ArrayIndexOutOfBoundsException.
		this.channels = channelIndex < AACUtils.AAC_CHANNELS.length ? AACUtils.AAC_CHANNELS[channelIndex] : 0;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	// whole frame size including the 7 or 9 byte ADTS header
	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	// ADTS protection_absent: no CRC follows the header
	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	@Override
	public String toString()
	{
		return "{AACFrame: " + AACUtils.profileObjectTypeToString(profileObjectType) + " sampleRate:" + sampleRate + " channels:" + channels + " sampleCount:" + sampleCount + " size:" + size + "}";
	}
}
