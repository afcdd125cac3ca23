/*
 * Builds and reads the 20 bytes of AudioSampleEntry fields that follow the 16 byte sample entry
 * header: channel count, sample size and sample rate. getBytes builds them from the fields unless
 * the entry was set as pre-formatted bytes. parse reads them back from the position the base class
 * returns after its header. equals and hashCode add channel count and rate to the base class's
 * comparison of the raw bytes.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

// the AudioSampleEntry fields (ISO 14496-12 8.5.2) of an audio sample description
public abstract class QTWriterTrackCodecConfigAudio extends QTWriterTrackCodecConfig
{
	public static final int AUDIOFIELDS_SIZE = 20;

	private int audioChannelCount = 2;
	private int audioSampleSize = 16;
	private int audioSampleRate = 0;

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	@Override
	public int getSize()
	{
		return AUDIOFIELDS_SIZE;
	}

	@Override
	public byte[] getBytes()
	{
		if (isPreFormatted())
			return super.getBytes();
		byte[] b = new byte[AUDIOFIELDS_SIZE];
		// reserved: 8 zero bytes
		QTWriterTrackCodecConfigVideo.putInt(b, 8, audioChannelCount, 2);
		QTWriterTrackCodecConfigVideo.putInt(b, 10, audioSampleSize, 2);
		// pre_defined, reserved; the rate is 16.16 fixed point
		QTWriterTrackCodecConfigVideo.putInt(b, 16, audioSampleRate << 16, 4);
		return b;
	}

	@Override
	public int parse(byte[] data)
	{
		int pos = super.parse(data);
		if (pos <= 0)
			return 0;
		// Offsets are counted from the end of the sample entry header (pos 16), matching the
		// layout getBytes writes.
		audioChannelCount = QTWriterTrackCodecConfigVideo.getInt(data, pos + 8, 2);
		audioSampleSize = QTWriterTrackCodecConfigVideo.getInt(data, pos + 10, 2);
		// The unsigned shift gets 48000 back from BB 80 00 00 even though that value is negative
		// as an int.
		audioSampleRate = QTWriterTrackCodecConfigVideo.getInt(data, pos + 16, 4) >>> 16;
		return pos + AUDIOFIELDS_SIZE;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!super.equals(obj))
			return false;
		QTWriterTrackCodecConfigAudio other = (QTWriterTrackCodecConfigAudio)obj;
		return audioChannelCount == other.audioChannelCount && audioSampleRate == other.audioSampleRate;
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() * 31 + audioChannelCount * 7 + audioSampleRate;
	}
}
