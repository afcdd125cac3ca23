/*
 * Reads and writes AAC headers. It decodes an AudioSpecificConfig and encodes a two-byte one,
 * decodes an ADTS header and writes a seven-byte one, scans a buffer for the first reliable ADTS
 * frame, and wraps a config in a WAVEFORMATEX block. Decoders return an AACFrame, or null when the
 * input is too short or a field is out of range.
 */
package com.lanteza.wms.media.aac;

public class AACUtils
{
	/**
	 * Indexed by the four-bit sampling frequency index, with no entries for 13 to 15. Decoders
	 * reject 13 and 14; for 15, the config decoder reads an explicit rate instead.
	 */
	public static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
	public static final int[] AAC_CHANNELS = {0, 1, 2, 3, 4, 5, 6, 8};

	public static String profileObjectTypeToString(int objectType)
	{
		switch (objectType)
		{
		case 1:
			return "AAC Main";
		case 2:
			return "AAC LC";
		case 3:
			return "AAC SSR";
		case 4:
			return "AAC LTP";
		case 5:
			return "HE-AAC";
		case 29:
			return "HE-AACv2";
		case 23:
			return "AAC LD";
		case 39:
			return "AAC ELD";
		default:
			return "AAC(" + objectType + ")";
		}
	}

	// decodes an AudioSpecificConfig (ISO 14496-3 1.6.2.1); explicit SBR/PS signalling gives the extension object type and rate
	public static AACFrame decodeAACCodecConfig(byte[] buf, int offset)
	{
		if (buf == null || offset + 2 > buf.length)
			return null;
		// Packs up to eight bytes big endian into one long, so each field can be shifted out by
		// its bit position; bytes past the end of buf read as zero.
		long bits = 0;
		int avail = Math.min(8, buf.length - offset);
		for (int i = 0; i < 8; i++)
			bits = (bits << 8) | (i < avail ? buf[offset + i] & 0xFF : 0);
		int pos = 0;
		AACFrame frame = new AACFrame();
		// Example: bytes 0x12 0x10 give object type 2 (AAC LC), rate index 4 (44100 Hz) and
		// channel configuration 2.
		int objectType = (int)((bits >>> (64 - 5)) & 0x1F);
		pos += 5;
		if (objectType == 31)
		{
			// Object type 31 is an escape: the real type is 32 plus the next six bits.
			objectType = 32 + (int)((bits >>> (64 - pos - 6)) & 0x3F);
			pos += 6;
		}
		int rateIndex = (int)((bits >>> (64 - pos - 4)) & 0x0F);
		pos += 4;
		if (rateIndex == 15)
		{
			// Index 15 has no table entry, so setRateIndex leaves the rate alone, and the explicit
			// 24-bit frequency that follows is set instead.
			frame.setRateIndex(rateIndex);
			frame.setSampleRate((int)((bits >>> (64 - pos - 24)) & 0xFFFFFF));
			pos += 24;
		}
		else
		{
			if (rateIndex >= AAC_SAMPLERATES.length)
				return null;
			frame.setRateIndex(rateIndex);
		}
		int channelIndex = (int)((bits >>> (64 - pos - 4)) & 0x0F);
		pos += 4;
		frame.setChannelIndex(channelIndex);
		// For types 5 and 29, the next four bits are an extension rate index that replaces the
		// sample rate, and the frame counts 2048 samples.
		if (objectType == 5 || objectType == 29)
		{
			int extIndex = (int)((bits >>> (64 - pos - 4)) & 0x0F);
			if (extIndex < AAC_SAMPLERATES.length)
				frame.setSampleRate(AAC_SAMPLERATES[extIndex]);
			frame.setSampleCount(2048);
		}
		frame.setProfileObjectType(objectType);
		return frame;
	}

	// writes a 2 byte AudioSpecificConfig for the frame's object type, rate index and channels
	public static void encodeAACCodecConfig(AACFrame frame, byte[] buf, int offset)
	{
		int objectType = frame.getProfileObjectType();
		// Only five bits of the object type are written, so escaped types above 31 don't fit. The
		// example above encodes back to 0x12 0x10.
		buf[offset] = (byte)(((objectType & 0x1F) << 3) | ((frame.getRateIndex() >> 1) & 0x07));
		buf[offset + 1] = (byte)(((frame.getRateIndex() & 0x01) << 7) | ((frame.getChannelIndex() & 0x0F) << 3));
	}

	// decodes the ADTS header at offset; null if there is no ADTS sync word
	public static AACFrame decodeFrame(byte[] buf, int offset)
	{
		if (buf == null || offset < 0 || offset + 7 > buf.length)
			return null;
		// Requires the 12-bit sync word and layer 0; the 0xF6 mask ignores the MPEG version bit
		// and the protection bit.
		if ((buf[offset] & 0xFF) != 0xFF || (buf[offset + 1] & 0xF6) != 0xF0)
			return null;
		int rateIndex = (buf[offset + 2] >> 2) & 0x0F;
		if (rateIndex >= AAC_SAMPLERATES.length)
			return null;
		AACFrame frame = new AACFrame();
		frame.setErrorBitsAbsent((buf[offset + 1] & 0x01) != 0);
		frame.setProfileObjectType(((buf[offset + 2] >> 6) & 0x03) + 1);
		frame.setRateIndex(rateIndex);
		frame.setChannelIndex(((buf[offset + 2] & 0x01) << 2) | ((buf[offset + 3] >> 6) & 0x03));
		frame.setSize(((buf[offset + 3] & 0x03) << 11) | ((buf[offset + 4] & 0xFF) << 3) | ((buf[offset + 5] >> 5) & 0x07));
		frame.setSampleCount(1024 * ((buf[offset + 6] & 0x03) + 1));
		// Rejects a frame length shorter than its own header, which is 7 bytes without a CRC and 9
		// with one.
		if (frame.getSize() < (frame.isErrorBitsAbsent() ? 7 : 9))
			return null;
		return frame;
	}

	public static AACFrame decodeFrame(byte[] buf, long offset)
	{
		return decodeFrame(buf, (int)offset);
	}

	// true if the ADTS header at offset has the given sampling frequency index and channel configuration
	public static boolean compareFrameParams(byte[] buf, int offset, int rateIndex, int channelIndex)
	{
		AACFrame frame = decodeFrame(buf, offset);
		return frame != null && frame.getRateIndex() == rateIndex && frame.getChannelIndex() == channelIndex;
	}

	// writes a 7 byte ADTS header (no CRC) for the frame; frame size includes the header
	public static void frameToDTSBuffer(AACFrame frame, byte[] buf, int offset)
	{
		int profile = Math.max(0, Math.min(3, frame.getProfileObjectType() - 1));
		int size = frame.getSize();
		// 1024 samples give 0 extra raw blocks and 2048 give 1; the profile above is clamped to
		// 0..3, so any type above 4 is written as 3.
		int blocks = Math.max(0, frame.getSampleCount() / 1024 - 1) & 0x03;
		buf[offset] = (byte)0xFF;
		buf[offset + 1] = (byte)0xF1;
		buf[offset + 2] = (byte)((profile << 6) | ((frame.getRateIndex() & 0x0F) << 2) | ((frame.getChannelIndex() >> 2) & 0x01));
		buf[offset + 3] = (byte)(((frame.getChannelIndex() & 0x03) << 6) | ((size >> 11) & 0x03));
		buf[offset + 4] = (byte)((size >> 3) & 0xFF);
		buf[offset + 5] = (byte)(((size & 0x07) << 5) | 0x1F);
		buf[offset + 6] = (byte)(0xFC | blocks);
	}

	// position of the first ADTS frame in buf[offset, len) that is followed by another ADTS frame (or ends the data); -1 if none
	public static long decodeFirstChunkAACP(byte[] buf, int offset, long len)
	{
		// len is an end index in buf, not a count from offset. A candidate header counts only if
		// its frame ends exactly at len or is followed by another valid header.
		for (int i = offset; i + 7 <= len; i++)
		{
			AACFrame frame = decodeFrame(buf, i);
			if (frame == null)
				continue;
			long next = i + frame.getSize();
			if (next == len || (next + 7 <= len && decodeFrame(buf, (int)next) != null))
				return i;
		}
		return -1;
	}

	// WAVEFORMATEX (little endian, format tag 0x00FF for AAC) followed by the AudioSpecificConfig
	public static byte[] codecConfigToWaveFormatEX(byte[] buf, int offset, int len)
	{
		AACFrame frame = decodeAACCodecConfig(buf, offset);
		if (frame == null)
			return null;
		int channels = frame.getChannels();
		int sampleRate = frame.getSampleRate();
		// Fields are filled as for 16-bit PCM. For 44100 Hz stereo, blockAlign is 4 and the byte
		// rate 176400; cbSize is len, and the config bytes follow.
		int blockAlign = channels * 2;
		byte[] ret = new byte[18 + len];
		putLE(ret, 0, 0x00FF, 2);
		putLE(ret, 2, channels, 2);
		putLE(ret, 4, sampleRate, 4);
		putLE(ret, 8, sampleRate * blockAlign, 4);
		putLE(ret, 12, blockAlign, 2);
		putLE(ret, 14, 16, 2);
		putLE(ret, 16, len, 2);
		System.arraycopy(buf, offset, ret, 18, len);
		return ret;
	}

	private static void putLE(byte[] buf, int offset, int value, int len)
	{
		for (int i = 0; i < len; i++)
			buf[offset + i] = (byte)(value >> (8 * i));
	}
}
