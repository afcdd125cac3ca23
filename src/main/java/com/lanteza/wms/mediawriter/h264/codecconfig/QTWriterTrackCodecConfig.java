package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.Arrays;

// one sample description (stsd entry) of a track being written. Kept as raw bytes (pre-formatted, written as they are)
// when its codec is not one the writer knows; subclasses write and parse the fields of their codec type
public class QTWriterTrackCodecConfig
{
	// box header (size, type) and the SampleEntry fields (6 reserved bytes, data reference index)
	public static final int SAMPLEENTRY_HEADERSIZE = 16;

	/**
	 * Null unless setBytes was called. A non-null value makes the description pre-formatted, and
	 * its bytes replace the fields of the subclass.
	 */
	private byte[] bytes = null;
	/**
	 * 1-based index read from the sample entry header.
	 */
	protected int dataReferenceIndex = 1;

	// a whole sample entry (box header included) taken over as it is
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public boolean isPreFormatted()
	{
		return bytes != null;
	}

	// size of the codec type fields that getBytes gives (none here)
	public int getSize()
	{
		return 0;
	}

	// reads the sample entry header of a whole sample entry; returns the position after it, 0 if the data is too short
	public int parse(byte[] data)
	{
		if (data == null || data.length < SAMPLEENTRY_HEADERSIZE + getSize())
			return 0;
		// Big-endian 16-bit field in the last two header bytes, after size, type and 6 reserved
		// bytes.
		dataReferenceIndex = ((data[14] & 0xFF) << 8) | (data[15] & 0xFF);
		return SAMPLEENTRY_HEADERSIZE;
	}

	@Override
	public boolean equals(Object obj)
	{
		// The classes must match exactly, so a base description never equals a subclass
		// description. Two descriptions that are not pre-formatted (both bytes null) are equal at
		// this level; subclasses compare their own fields.
		if (!(obj instanceof QTWriterTrackCodecConfig) || obj.getClass() != getClass())
			return false;
		return Arrays.equals(bytes, ((QTWriterTrackCodecConfig)obj).bytes);
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals: equal bytes give equal hashes.
		return Arrays.hashCode(bytes);
	}
}
