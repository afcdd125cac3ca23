/*
 * Builds and reads the 70 bytes of VisualSampleEntry fields that follow the 16 byte sample entry
 * header: size, resolution, frame count and depth. getBytes uses the fields unless the entry is
 * pre-formatted, and parse reads them at the same offsets after the base header. equals and
 * hashCode add width and height to the base comparison. The audio subclass also uses the putInt
 * and getInt helpers.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

// the VisualSampleEntry fields (ISO 14496-12 8.5.2) of a video sample description
public abstract class QTWriterTrackCodecConfigVideo extends QTWriterTrackCodecConfig
{
	public static final int VIDEOFIELDS_SIZE = 70;

	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * 72 in 16.16 fixed point.
	 */
	private int horizResolution = 0x00480000;
	private int vertResolution = 0x00480000;
	private int frameCount = 1;
	/**
	 * A depth of 24.
	 */
	private int depth = 0x0018;

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	@Override
	public int getSize()
	{
		return VIDEOFIELDS_SIZE;
	}

	@Override
	public byte[] getBytes()
	{
		if (isPreFormatted())
			return super.getBytes();
		byte[] b = new byte[VIDEOFIELDS_SIZE];
		// pre_defined, reserved and pre_defined[3]: 16 zero bytes
		putInt(b, 16, videoWidth, 2);
		putInt(b, 18, videoHeight, 2);
		putInt(b, 20, horizResolution, 4);
		putInt(b, 24, vertResolution, 4);
		putInt(b, 32, frameCount, 2);
		// compressorname: 32 zero bytes
		putInt(b, 66, depth, 2);
		// pre_defined, written as -1 in 16 bits.
		putInt(b, 68, 0xFFFF, 2);
		return b;
	}

	@Override
	public int parse(byte[] data)
	{
		int pos = super.parse(data);
		if (pos <= 0)
			return 0;
		videoWidth = getInt(data, pos + 16, 2);
		videoHeight = getInt(data, pos + 18, 2);
		horizResolution = getInt(data, pos + 20, 4);
		vertResolution = getInt(data, pos + 24, 4);
		frameCount = getInt(data, pos + 32, 2);
		depth = getInt(data, pos + 66, 2);
		return pos + VIDEOFIELDS_SIZE;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!super.equals(obj))
			return false;
		QTWriterTrackCodecConfigVideo other = (QTWriterTrackCodecConfigVideo)obj;
		return videoWidth == other.videoWidth && videoHeight == other.videoHeight;
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() * 31 + videoWidth * 7 + videoHeight;
	}

	/**
	 * Writes the low len bytes of value big-endian, e.g. putInt(b, 16, 1920, 2) writes 07 80.
	 */
	static void putInt(byte[] b, int pos, int value, int len)
	{
		for (int i = 0; i < len; i++)
			b[pos + i] = (byte)(value >> (8 * (len - 1 - i)));
	}

	/**
	 * Reads len bytes big-endian; with len below 4 the result is never negative.
	 */
	static int getInt(byte[] b, int pos, int len)
	{
		int ret = 0;
		for (int i = 0; i < len; i++)
			ret = (ret << 8) | (b[pos + i] & 0xFF);
		return ret;
	}
}
